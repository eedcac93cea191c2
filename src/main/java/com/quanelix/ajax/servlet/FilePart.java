/*
 * Holds a file's name, raw bytes and an optional content type as mutable fields; the byte array is
 * stored and returned by reference, with no validation.
 */
package com.quanelix.ajax.servlet;

public class FilePart {
    private String contentType;
    private String name;
    private byte[] data;

    /**
     * Leaves contentType null; callers that need it must set it afterwards or use the
     * three-argument constructor.
     */
    public FilePart(String name, byte[] data) {
        this.name = name;
        this.data = data;
    } //EO constructor FilePart

    public FilePart(String name, byte[] data, String contentType) {
        this.contentType = contentType;
        this.name = name;
        this.data = data;
    } //EO constructor FilePart

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }   
} //EO class FilePart
