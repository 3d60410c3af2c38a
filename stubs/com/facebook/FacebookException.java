// Stands in for the Facebook SDK's FacebookException (a sign-in service that can't run here): plain stand-in.
package com.facebook;

public class FacebookException extends RuntimeException {
}
