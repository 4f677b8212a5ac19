/*
 * Defines two string codes, 1000 and 1001, for open and close clicks.
 */
package com.drarilia;

public final class OperationContants
{
    public static final String clickOpen = "1000";
    public static final String clickClose = "1001";
}
