package io.sink;

public class Buffer {
}
