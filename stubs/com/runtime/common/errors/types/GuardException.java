// Stand-in for the runtime library's GuardException, which no registry serves.
package com.runtime.common.errors.types;

public class GuardException extends RuntimeException {
}
