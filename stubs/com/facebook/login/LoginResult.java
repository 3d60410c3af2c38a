// Stands in for the Facebook SDK's LoginResult (a sign-in service that can't run here): plain stand-in type.
package com.facebook.login;

public class LoginResult {
}
