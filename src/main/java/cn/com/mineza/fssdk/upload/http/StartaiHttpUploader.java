/*
 * Declares a public class in the HTTP upload package with no members.
 */
package cn.com.mineza.fssdk.upload.http;

public class StartaiHttpUploader{
}
