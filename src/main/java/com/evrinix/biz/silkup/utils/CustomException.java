package com.evrinix.biz.silkup.utils;

/**
 * Custom Exception class to handle special case exceptions.
 */

public class CustomException extends Exception {
    private static final long serialVersionUID = 1L;

    // The undefined and IO exception has a special values, the other have values from 0 to n
    public static final int IO_EXCEPTION = 500;
    // The undefined exceptions
    public static final int EXCEPTION_UNDEFINED = 501;

    // Exceptions for the request from the server
    public static final int EXCEPTION_0 = 0;
    /**
     * All server codes stay below 500, so they never collide with IO_EXCEPTION or
     * EXCEPTION_UNDEFINED.
     */
    public static final int EXCEPTION_1 = 1;
    public static final int EXCEPTION_2 = 2;
    public static final int EXCEPTION_3 = 3;
    public static final int EXCEPTION_4 = 4;
    public static final int EXCEPTION_5 = 5;
    public static final int EXCEPTION_6 = 6;

    public static final int EXCEPTION_101 = 101;
    public static final int EXCEPTION_102 = 102;
    public static final int EXCEPTION_103 = 103;

    public static final int EXCEPTION_104 = 104;
    public static final int EXCEPTION_105 = 105;
    public static final int EXCEPTION_106 = 106;

    public static final int EXCEPTION_201 = 201;
    public static final int EXCEPTION_202 = 202;
    public static final int EXCEPTION_203 = 203;
    public static final int EXCEPTION_204 = 204;
    public static final int EXCEPTION_205 = 205;

    /**
     * Stays 0 after the no-argument constructor, which reads the same as EXCEPTION_0.
     */
    private int exceptionType;      // The type of the exception

    // The constructor for the exception without parameters
    public CustomException() {
        super();
    }

    // The constructor for the exception with additional parameters
    // which will be used for the control
    public CustomException(String message, int exceptionType) {
        super(message);
        this.exceptionType = exceptionType;
    }

    public int getExceptionType() {
        return this.exceptionType;
    }
}
