/*
 * Sign-up form data: a User plus the email and password typed a second time for confirmation.
 */
package com.quamefen.quamefen.Domain;

public class UserSignUp extends User{
    private final String confirmEmail;
    private final String confirmPassword;
    public UserSignUp (String email, String password, String name, String lastName, String country, String zip, String confirmEmail, String confirmPassword, String province) {
        // Goes through User's eight-argument constructor with null in its Object slot, so
        // description, emergency contact, sport and birth date are not set here.
        super(email, password, name, lastName, country, zip, null, province);
        this.confirmEmail = confirmEmail;
        this.confirmPassword = confirmPassword;
    }

    public String getConfirmEmail() {
        return confirmEmail;
    }

    public String getConfirmPassword(){
        return this.confirmPassword;
    }
}
