/*
 * Declares an empty class with no fields, methods or base type.
 */
package com.belriren.app;

public class ComerFirebaseInstanceIdService
{

}
