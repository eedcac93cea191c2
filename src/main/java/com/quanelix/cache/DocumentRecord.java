package com.quanelix.cache;

/**
 * Mutable holder of one document's metadata. No field is validated, so any String may be null.
 */
public class DocumentRecord {
  private String documentId;
  private int pageNumber;
  private String title;
  private String path;
  private String subject;
  private String keywords;
  private String creator;
  private String producer;
  private String status;
  private String version;

  /**
   * Every parameter except pageNumber is a String, so swapped arguments still compile; keep this
   * order.
   */
  public DocumentRecord(String documentId, int pageNumber, String title, String path, String subject, String keywords, String creator, String producer, String status, String version) {
    this.documentId = documentId;
    this.pageNumber = pageNumber;
    this.title = title;
    this.path = path;
    this.subject = subject;
    this.keywords = keywords;
    this.creator = creator;
    this.producer = producer;
    this.status = status;
    this.version = version;
  }

  public String getStatus() {
    return this.status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getVersion() {
    return this.version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public int getPageNumber() {
    return this.pageNumber;
  }

  public void setPageNumber(int pageNumber) {
    this.pageNumber = pageNumber;
  }

  public String getDocumentId() {
    return this.documentId;
  }

  public void setDocumentId(String documentId) {
    this.documentId = documentId;
  }

  public String getTitle() {
    return this.title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getPath() {
    return this.path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public String getSubject() {
    return this.subject;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public String getKeywords() {
    return this.keywords;
  }

  public void setKeywords(String keywords) {
    this.keywords = keywords;
  }

  public String getCreator() {
    return this.creator;
  }

  public void setCreator(String creator) {
    this.creator = creator;
  }

  public String getProducer() {
    return this.producer;
  }

  public void setProducer(String producer) {
    this.producer = producer;
  }
}
