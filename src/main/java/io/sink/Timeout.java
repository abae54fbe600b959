package io.sink;

public class Timeout {
}
