/*
 * Jackson map-key deserializer that turns each key string into a new User whose email is that
 * string; no other field is set and the string is not checked.
 */
package cz.alvidor.eforce.cangui.util;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.KeyDeserializer;

import cz.alvidor.eforce.cangui.model.User;

import java.io.IOException;

/**
 * Used to deserialize User's email address as User
 */
public class UserKeyDeserializer extends KeyDeserializer {
    @Override
    public User deserializeKey(String s, DeserializationContext deserializationContext) throws IOException {
        User user = new User();
        user.setEmail(s);
        return user;
    }
}
