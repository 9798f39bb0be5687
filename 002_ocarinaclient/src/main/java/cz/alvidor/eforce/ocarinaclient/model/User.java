package cz.alvidor.eforce.ocarinaclient.model;

import java.util.Objects;

/**
 * A user known by the email address. Two users are equal when their emails are.
 */
public class User {
    private String email;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof User && Objects.equals(email, ((User) o).email);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(email);
    }

    /**
     * The email, which is also the user's JSON map key that UserKeyDeserializer reads back.
     */
    @Override
    public String toString() {
        return email;
    }
}
