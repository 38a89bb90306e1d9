// Stand-in for the maker's REST exceptions library, which no registry serves: only the members
// this project calls, an unchecked exception that carries an HTTP status.
package com.syratec.rest.exceptions;

import lombok.Getter;

@Getter
public class HttpException extends RuntimeException {

    private final int status;

    private HttpException(int status) {
        super("HTTP " + status);
        this.status = status;
    }

    public static HttpException with(int status) {
        return new HttpException(status);
    }
}
