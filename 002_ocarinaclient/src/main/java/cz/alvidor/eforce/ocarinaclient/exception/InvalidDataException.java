package cz.alvidor.eforce.ocarinaclient.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Data that a device or a caller handed over breaks a rule, or an action does not fit the current
 * state.
 */
@ResponseStatus(HttpStatus.BAD_REQUEST)
public class InvalidDataException extends RuntimeException {

    public InvalidDataException(String message) {
        super(message);
    }

    public static InvalidDataException create(String message) {
        return new InvalidDataException(message);
    }
}
