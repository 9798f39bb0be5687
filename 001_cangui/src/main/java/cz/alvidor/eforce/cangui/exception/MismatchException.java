package cz.alvidor.eforce.cangui.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.CONFLICT)
public class MismatchException extends RuntimeException {

    public MismatchException(String message) {
        super(message);
    }

    /**
     * @param what     name of the compared value
     * @param expected value that is stored
     * @param actual   value that was received
     * @return exception telling which value differs
     */
    public static MismatchException create(String what, Object expected, Object actual) {
        return new MismatchException(what + " mismatch - expected " + expected + ", got " + actual);
    }
}
