package cli.System;

public class Exception extends java.lang.Exception {
}
