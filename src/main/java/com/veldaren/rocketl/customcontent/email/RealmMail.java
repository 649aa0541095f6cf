/*
 * Stores one email as a Realm object keyed by its Gmail id and converts it to the parcelable Mail.
 * Each public getter and setter goes through the matching realmGet$ or realmSet$ method rather
 * than the field, so a proxy subclass overriding those methods is used. toMail copies the stored
 * fields across and maps the names that differ between the two classes.
 */
package com.veldaren.rocketl.customcontent.email;

import io.realm.RealmMailRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

public class RealmMail extends RealmObject implements RealmMailRealmProxyInterface {

  /**
   * Realm treats the message id as the primary key, so two objects with the same id stand for one
   * stored message.
   */
  @PrimaryKey
  private String id;
  private String to;
  private String from;
  private String subject;
  private String snippet;
  private String label;
  private Long timestamp;
  private String account;
  private boolean fetched;
  /**
   * Held as a Boolean, while setRead takes a primitive and the constructor sets it to true.
   */
  private Boolean read;
  private long historyId;
  private String threadId;
  private String headerMessageId;
  private String headerReplyTo;
  private String headerInReplyTo;

  public RealmMail() {
    // Only a proxy instance gets its context injected; a plain new RealmMail skips this step.
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
    // Goes through the setter, not the field, so a new object counts as read unless setRead(false)
    // is called later.
    realmSet$read(true);
  }

  /**
   * Getter and setter pairs from here on delegate to the realmGet$ and realmSet$ accessors below.
   */
  public String getId() {
    return realmGet$id();
  }

  public void setId(String id) {
    realmSet$id(id);
  }

  public String getFrom() {
    return realmGet$from();
  }

  public void setFrom(String from) {
    realmSet$from(from);
  }

  public String getTo() {
    return realmGet$to();
  }

  public void setTo(String to) {
    realmSet$to(to);
  }

  public String getSubject() {
    return realmGet$subject();
  }

  public void setSubject(String subject) {
    realmSet$subject(subject);
  }

  public String getSnippet() {
    return realmGet$snippet();
  }

  public void setSnippet(String snippet) {
    realmSet$snippet(snippet);
  }

  public Long getTimestamp() {
    return realmGet$timestamp();
  }

  public void setTimestamp(Long timestamp) {
    realmSet$timestamp(timestamp);
  }

  public String getAccount() {
    return realmGet$account();
  }

  public void setAccount(String account) {
    realmSet$account(account);
  }

  public String getLabel() {
    return realmGet$label();
  }

  public void setLabel(String label) {
    realmSet$label(label);
  }

  public boolean isFetched() {
    return realmGet$fetched();
  }

  public void setFetched(boolean fetched) {
    realmSet$fetched(fetched);
  }

  /**
   * Returns the boxed value, not a primitive boolean.
   */
  public Boolean isRead() {
    return realmGet$read();
  }

  /**
   * The boolean argument is boxed when passed to realmSet$read.
   */
  public void setRead(boolean read) {
    realmSet$read(read);
  }

  public long getHistoryId() {
    return realmGet$historyId();
  }

  public void setHistoryId(long historyId) {
    realmSet$historyId(historyId);
  }

  public String getThreadId() {
    return realmGet$threadId();
  }

  public void setThreadId(String threadId) {
    realmSet$threadId(threadId);
  }

  public String getHeaderMessageId() {
    return realmGet$headerMessageId();
  }

  public void setHeaderMessageId(String headerMessageId) {
    realmSet$headerMessageId(headerMessageId);
  }

  public String getHeaderReplyTo() {
    return realmGet$headerReplyTo();
  }

  public void setHeaderReplyTo(String headerReplyTo) {
    realmSet$headerReplyTo(headerReplyTo);
  }

  public String getHeaderInReplyTo() {
    return realmGet$headerInReplyTo();
  }

  public void setHeaderInReplyTo(String headerInReplyTo) {
    realmSet$headerInReplyTo(headerInReplyTo);
  }

  /**
   * Copies every stored field into a new Mail. account becomes accountId and headerMessageId
   * becomes headerMessageID; body is not stored, so it stays null.
   */
  public Mail toMail() {
    Mail mail = new Mail();
    mail.id = getId();
    mail.from = getFrom();
    mail.to = getTo();
    mail.subject = getSubject();
    mail.timestamp = getTimestamp();
    mail.snippet = getSnippet();
    mail.accountId = getAccount();
    mail.label = getLabel();
    // Unboxes the stored Boolean into Mail's primitive read field.
    mail.read = isRead();
    mail.fetched = isFetched();
    mail.historyId = getHistoryId();
    mail.threadId = getThreadId();
    mail.headerMessageID = getHeaderMessageId();
    mail.headerReplyTo = getHeaderReplyTo();
    mail.headerInReplyTo = getHeaderInReplyTo();
    return mail;
  }

  /**
   * Plain field accessors, which the public getters and setters call instead of reading the fields
   * directly.
   */
  @Override
  public String realmGet$account() {
    return account;
  }

  @Override
  public boolean realmGet$fetched() {
    return fetched;
  }

  @Override
  public String realmGet$from() {
    return from;
  }

  @Override
  public String realmGet$headerInReplyTo() {
    return headerInReplyTo;
  }

  @Override
  public String realmGet$headerMessageId() {
    return headerMessageId;
  }

  @Override
  public String realmGet$headerReplyTo() {
    return headerReplyTo;
  }

  @Override
  public long realmGet$historyId() {
    return historyId;
  }

  @Override
  public String realmGet$id() {
    return id;
  }

  @Override
  public String realmGet$label() {
    return label;
  }

  @Override
  public Boolean realmGet$read() {
    return read;
  }

  @Override
  public String realmGet$snippet() {
    return snippet;
  }

  @Override
  public String realmGet$subject() {
    return subject;
  }

  @Override
  public String realmGet$threadId() {
    return threadId;
  }

  @Override
  public Long realmGet$timestamp() {
    return timestamp;
  }

  @Override
  public String realmGet$to() {
    return to;
  }

  /**
   * The setters store the value without checks, so null strings and a null timestamp are kept as
   * given.
   */
  @Override
  public void realmSet$account(String account) {
    this.account = account;
  }

  @Override
  public void realmSet$fetched(boolean fetched) {
    this.fetched = fetched;
  }

  @Override
  public void realmSet$from(String from) {
    this.from = from;
  }

  @Override
  public void realmSet$headerInReplyTo(String headerInReplyTo) {
    this.headerInReplyTo = headerInReplyTo;
  }

  @Override
  public void realmSet$headerMessageId(String headerMessageId) {
    this.headerMessageId = headerMessageId;
  }

  @Override
  public void realmSet$headerReplyTo(String headerReplyTo) {
    this.headerReplyTo = headerReplyTo;
  }

  @Override
  public void realmSet$historyId(long historyId) {
    this.historyId = historyId;
  }

  @Override
  public void realmSet$id(String id) {
    this.id = id;
  }

  @Override
  public void realmSet$label(String label) {
    this.label = label;
  }

  @Override
  public void realmSet$read(Boolean read) {
    this.read = read;
  }

  @Override
  public void realmSet$snippet(String snippet) {
    this.snippet = snippet;
  }

  @Override
  public void realmSet$subject(String subject) {
    this.subject = subject;
  }

  @Override
  public void realmSet$threadId(String threadId) {
    this.threadId = threadId;
  }

  @Override
  public void realmSet$timestamp(Long timestamp) {
    this.timestamp = timestamp;
  }

  @Override
  public void realmSet$to(String to) {
    this.to = to;
  }
}
