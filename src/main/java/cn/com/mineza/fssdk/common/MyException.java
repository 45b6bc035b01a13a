/*
 * Checked exception with no state beyond an optional detail message.
 */
package cn.com.mineza.fssdk.common;

public class MyException extends Exception {

    public MyException() {
        super();
    }

    public MyException(String message) {
        super(message);
    }

}
