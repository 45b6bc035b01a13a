/*
 * Describes the fixed binary layout of one group-statistics record and decodes such a record from
 * a byte buffer into typed fields. A static block computes each field's offset and size once into
 * fieldsArray and totals them in fieldsTotalSize. setFields then reads every field from a record
 * that starts at a given offset, using the StructBase value readers, and the getters expose the
 * results.
 */
package cn.com.mineza.fssdk.fastdfs;

import org.csource.fastdfs.StructBase;

public class StructGroupStat extends StructBase
{
	/**
	 * Indexes into fieldsArray; setFields relies on each index pointing at the entry the static
	 * block built for that field.
	 */
	protected static final int FIELD_INDEX_GROUP_NAME = 0;
	protected static final int FIELD_INDEX_TOTAL_MB = 1;
	protected static final int FIELD_INDEX_FREE_MB = 2;
	protected static final int FIELD_INDEX_TRUNK_FREE_MB = 3;
	protected static final int FIELD_INDEX_STORAGE_COUNT = 4;
	protected static final int FIELD_INDEX_STORAGE_PORT = 5;
	protected static final int FIELD_INDEX_STORAGE_HTTP_PORT = 6;
	protected static final int FIELD_INDEX_ACTIVE_COUNT = 7;
	protected static final int FIELD_INDEX_CURRENT_WRITE_SERVER = 8;
	protected static final int FIELD_INDEX_STORE_PATH_COUNT = 9;
	protected static final int FIELD_INDEX_SUBDIR_COUNT_PER_PATH = 10;
	protected static final int FIELD_INDEX_CURRENT_TRUNK_FILE_ID = 11;

	/**
	 * Set once by the static block to 105: 17 bytes of name plus eleven 8-byte fields.
	 */
	protected static int fieldsTotalSize;
	protected static StructBase.FieldInfo[] fieldsArray = new StructBase.FieldInfo[12];
	static
	{
		// byte layout: 17-byte group name followed by 8-byte numeric fields
		int offset = 0;
		// Offsets run 0 for the name, then 17, 25, 33 and on in steps of 8, ending with
		// currentTrunkFileId at 97.
		fieldsArray[FIELD_INDEX_GROUP_NAME] = new StructBase.FieldInfo("groupName", offset, 17);
		offset += 17;

		// Each numeric field takes 8 bytes whatever Java type holds it, so inserting a field
		// shifts every later offset and the total.
		fieldsArray[FIELD_INDEX_TOTAL_MB] = new StructBase.FieldInfo("totalMB", offset, 8);
		offset += 8;

		fieldsArray[FIELD_INDEX_FREE_MB] = new StructBase.FieldInfo("freeMB", offset, 8);
		offset += 8;

		fieldsArray[FIELD_INDEX_TRUNK_FREE_MB] = new StructBase.FieldInfo("trunkFreeMB", offset, 8);
		offset += 8;

		fieldsArray[FIELD_INDEX_STORAGE_COUNT] = new StructBase.FieldInfo("storageCount", offset, 8);
		offset += 8;

		fieldsArray[FIELD_INDEX_STORAGE_PORT] = new StructBase.FieldInfo("storagePort", offset, 8);
		offset += 8;

		fieldsArray[FIELD_INDEX_STORAGE_HTTP_PORT] = new StructBase.FieldInfo("storageHttpPort", offset, 8);
		offset += 8;

		fieldsArray[FIELD_INDEX_ACTIVE_COUNT] = new StructBase.FieldInfo("activeCount", offset, 8);
		offset += 8;

		fieldsArray[FIELD_INDEX_CURRENT_WRITE_SERVER] = new StructBase.FieldInfo("currentWriteServer", offset, 8);
		offset += 8;

		fieldsArray[FIELD_INDEX_STORE_PATH_COUNT] = new StructBase.FieldInfo("storePathCount", offset, 8);
		offset += 8;

		fieldsArray[FIELD_INDEX_SUBDIR_COUNT_PER_PATH] = new StructBase.FieldInfo("subdirCountPerPath", offset, 8);
		offset += 8;

		fieldsArray[FIELD_INDEX_CURRENT_TRUNK_FILE_ID] = new StructBase.FieldInfo("currentTrunkFileId", offset, 8);
		offset += 8;

		fieldsTotalSize = offset;
	}

	protected String  groupName;
	protected long    totalMB;
	protected long	freeMB ;
	protected long	trunkFreeMB;
	/**
	 * These counts and ports take 8 bytes in the record but are read with intValue and kept as
	 * int.
	 */
	protected int storageCount;
	protected int storagePort;
	protected int storageHttpPort;
	protected int activeCount;
	protected int currentWriteServer;
	protected int storePathCount;
	protected int subdirCountPerPath;
	protected int currentTrunkFileId;

	public String getGroupName()
	{
	    return this.groupName;
	}

	public long getTotalMB()
	{
	    return this.totalMB;
	}

	public long getFreeMB()
	{
	    return this.freeMB;
	}

	public long getTrunkFreeMB()
	{
	    return this.trunkFreeMB;
	}

	public int getStorageCount()
	{
	    return this.storageCount;
	}

	public int getActiveCount()
	{
	    return this.activeCount;
	}

	public int getStoragePort()
	{
	    return this.storagePort;
	}

	public int getStorageHttpPort()
	{
	    return this.storageHttpPort;
	}

	public int getCurrentWriteServer()
	{
	    return this.currentWriteServer;
	}

	public int getStorePathCount()
	{
		return this.storePathCount;
	}

	public int getSubdirCountPerPath()
	{
		return this.subdirCountPerPath;
	}

	public int getCurrentTrunkFileId()
	{
		return this.currentTrunkFileId;
	}

	@Override
	public void setFields(byte[] byteBuff, int offset)
	{
		// offset is where this record starts in byteBuff, and each read combines it with the
		// field's FieldInfo, so the buffer must hold at least offset + 105 bytes.
		this.groupName = stringValue(byteBuff, offset, fieldsArray[FIELD_INDEX_GROUP_NAME]);
		this.totalMB = longValue(byteBuff,offset,fieldsArray[FIELD_INDEX_TOTAL_MB]);
		this.freeMB = longValue(byteBuff,offset,fieldsArray[FIELD_INDEX_FREE_MB]);
		this.trunkFreeMB = longValue(byteBuff,offset,fieldsArray[FIELD_INDEX_TRUNK_FREE_MB]);
		this.storageCount = intValue(byteBuff, offset, fieldsArray[FIELD_INDEX_STORAGE_COUNT]);
		this.storagePort = intValue(byteBuff, offset, fieldsArray[FIELD_INDEX_STORAGE_PORT]);
		this.storageHttpPort = intValue(byteBuff, offset, fieldsArray[FIELD_INDEX_STORAGE_HTTP_PORT]);
		this.activeCount = intValue(byteBuff, offset, fieldsArray[FIELD_INDEX_ACTIVE_COUNT]);
		this.currentWriteServer = intValue(byteBuff, offset, fieldsArray[FIELD_INDEX_CURRENT_WRITE_SERVER]);
		this.storePathCount = intValue(byteBuff, offset, fieldsArray[FIELD_INDEX_STORE_PATH_COUNT]);
		this.subdirCountPerPath = intValue(byteBuff, offset, fieldsArray[FIELD_INDEX_SUBDIR_COUNT_PER_PATH]);
		this.currentTrunkFileId = intValue(byteBuff, offset, fieldsArray[FIELD_INDEX_CURRENT_TRUNK_FILE_ID]);
	}

	/**
	 * Gives the byte length of one record; when records lie back to back, the third starts at 2 *
	 * 105 = 210.
	 */
	public static int getFieldsTotalSize()
	{
		return fieldsTotalSize;
	}
}
