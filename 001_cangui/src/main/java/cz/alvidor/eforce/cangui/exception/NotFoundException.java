package cz.alvidor.eforce.cangui.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.NOT_FOUND)
public class NotFoundException extends RuntimeException {

    public NotFoundException(String message) {
        super(message);
    }

    /**
     * @param what name of the missing kind of resource
     * @param id   identifier that was looked up
     * @return exception telling which resource was not found
     */
    public static NotFoundException create(String what, Object id) {
        return new NotFoundException(what + " identified by " + id + " not found");
    }
}
