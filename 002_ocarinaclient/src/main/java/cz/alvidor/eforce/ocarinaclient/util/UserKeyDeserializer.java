/*
 * Turns a JSON map key into a User holding only that key as its email, so maps keyed by users can
 * be read back.
 */
package cz.alvidor.eforce.ocarinaclient.util;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.KeyDeserializer;

import cz.alvidor.eforce.ocarinaclient.model.User;

import java.io.IOException;

public class UserKeyDeserializer extends KeyDeserializer {

    @Override
    public User deserializeKey(String s, DeserializationContext deserializationContext) throws IOException {
        User user = new User();
        user.setEmail(s);
        return user;
    }
}
