/*
 * Holds one e-mail's mail server, port, addresses, subject, body and SMTP credentials as plain
 * fields. The constructor sets all ten at once, and each has a getter and setter that read or
 * replace it without conversion.
 */
package com.quanelix.cache;

/**
 * The settings of one e-mail: mail server, addresses, subject, body and SMTP credentials. No
 * field is validated, so any String may be null.
 */
public class EmailSettings {
  private String server;
  /**
   * No range is enforced; the servlet's e-mail action passes -1 together with a null server.
   */
  private int port;
  private String fromAddress;
  private String toAddress;
  private String ccAddress;
  /**
   * Has a getter and setter like the other addresses, but the servlet's e-mail action always
   * passes null here.
   */
  private String bccAddress;
  private String subject;
  private String body;
  private String user;
  /**
   * Kept as given and returned unchanged by getPassword.
   */
  private String password;

  /**
   * Every parameter except port is a String, so swapped arguments still compile; keep this
   * order.
   */
  public EmailSettings(String server, int port, String fromAddress, String toAddress, String ccAddress, String bccAddress, String subject, String body, String user, String password) {
    // Each argument is stored unchanged, in parameter order, with no defaults filled in.
    this.server = server;
    this.port = port;
    this.fromAddress = fromAddress;
    this.toAddress = toAddress;
    this.ccAddress = ccAddress;
    this.bccAddress = bccAddress;
    this.subject = subject;
    this.body = body;
    this.user = user;
    this.password = password;
  }

  public String getUser() {
    return this.user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String getPassword() {
    return this.password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public int getPort() {
    return this.port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public String getServer() {
    return this.server;
  }

  public void setServer(String server) {
    this.server = server;
  }

  public String getFromAddress() {
    return this.fromAddress;
  }

  public void setFromAddress(String fromAddress) {
    this.fromAddress = fromAddress;
  }

  public String getToAddress() {
    return this.toAddress;
  }

  public void setToAddress(String toAddress) {
    this.toAddress = toAddress;
  }

  public String getCcAddress() {
    return this.ccAddress;
  }

  public void setCcAddress(String ccAddress) {
    this.ccAddress = ccAddress;
  }

  public String getBccAddress() {
    return this.bccAddress;
  }

  public void setBccAddress(String bccAddress) {
    this.bccAddress = bccAddress;
  }

  public String getSubject() {
    return this.subject;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public String getBody() {
    return this.body;
  }

  public void setBody(String body) {
    this.body = body;
  }
}
