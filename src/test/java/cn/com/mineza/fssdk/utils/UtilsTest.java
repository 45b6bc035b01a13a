/*
 * Checks how a url gives its host and port, and how a path gives its file name and extension.
 */
package cn.com.mineza.fssdk.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void urlsWithoutAPortNameTheTrackerPort() {
        // With no colon after "://", the port falls back to the tracker's default, and the host
        // stops at the next slash.
        assertEquals(FSConsts.FAST_DFS_TRACKER_PORT, NetAddrUtil.getIpPortFromUrl("tcp://dfs.example/group1").port);
        assertEquals("dfs.example", NetAddrUtil.getIpFromUrl("tcp://dfs.example/group1"));
        assertEquals(3200, NetAddrUtil.getIpPortFromUrl("tcp://dfs.example:3200").port);
    }

    @Test
    public void namesAndExtensionsComeFromTheLastPart() {
        assertEquals("photo.jpg", FFileUtils.getFileName("/sdcard/dcim/photo.jpg"));
        assertEquals("jpg", FUtils.getExtensionName("/sdcard/dcim/photo.jpg"));
        // A path without any dot gives an empty extension.
        assertEquals("", FUtils.getExtensionName("/sdcard/dcim/README"));
    }
}
