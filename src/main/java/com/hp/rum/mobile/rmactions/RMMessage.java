/*
 * Base class for messages exchanged as Android Messages: it keeps an id, page title, ready flag,
 * last update time and a sequence number, and supplies defaults that subclasses replace. toMessage
 * and fromMessage carry the id, ready flag, title and update time in a Bundle keyed by field name,
 * with the what code taken from mMsgServiceType. getHeaders and getValues give a matching header
 * row and value row separated by ";;". updateMsg merges another message into this one, keeping
 * existing values wherever the other holds an empty one.
 */
package com.hp.rum.mobile.rmactions;

import android.os.Bundle;
import android.os.Message;

import com.hp.rum.mobile.rmservice.RMSettings;

public abstract class RMMessage implements IRMMessage {
  public static long MESSAGE_SEQUENCE_COUNTER = 0;

  /**
   * Built from the runtime class, so each subclass logs under its own name.
   */
  String mLogTag = RMSettings.LOG_TAG_PREFIX + getClass().getSimpleName();
  /**
   * Columns here must follow the same order as getValues; a subclass adding a column has to change
   * both.
   */
  protected String mHeaders = "pg_title;;";
  long mMsgId = 0L;
  String mPageTitle = "";
  boolean mReadyForSending = false;
  int mMsgServiceType = 0; // set in child classes to relevant value
  long mLastUpdateTime = 0L;
  /**
   * Stays -1 until setMessageSequence is called; toMessage does not carry it, so it does not
   * survive a Message round trip.
   */
  long mMsgSequence = -1;

  @Override
  public long getLastUpdateTime() {
    return mLastUpdateTime;
  }

  @Override
  public void setLastUpdateTime(long lastUpdateTime) {
    this.mLastUpdateTime = lastUpdateTime;
  }

  @Override
  public boolean isReadyForSending() {
    return mReadyForSending;
  }

  @Override
  public void setReadyForSending(boolean readyForSending) {
    this.mReadyForSending = readyForSending;
  }

  @Override
  public void setMsgId(long msgId) {
    this.mMsgId = msgId;
  }

  @Override
  public String getHeaders() {
    return mHeaders;
  }

  @Override
  public String getValues() {
    String fieldsString = "";
    // The title is escaped first, so "A;B" becomes "A\;B" and its own semicolons cannot be taken
    // for the ";;" separator.
    return fieldsString + quoatedField(mPageTitle) + ";;";
  }

  @Override
  public String getPageTitle() {
    return mPageTitle;
  }

  @Override
  public void setPageTitle(String pageTitle) {
    this.mPageTitle = pageTitle;
  }

  @Override
  public long getMsgId() {
    return this.mMsgId;
  }

  @Override
  public Message toMessage() {
    Bundle bundle = new Bundle();
    bundle.putLong("mMsgId", this.mMsgId);
    bundle.putBoolean("mReadyForSending", this.mReadyForSending);
    bundle.putString("mPageTitle", this.mPageTitle);
    bundle.putLong("mLastUpdateTime", this.mLastUpdateTime);

    // The what code is 0 unless a subclass sets mMsgServiceType; the bundle keys above must match
    // those read in fromMessage.
    Message msg = Message.obtain(null, mMsgServiceType, 0, 0);
    msg.setData(bundle);

    return msg;
  }

  @Override
  public void fromMessage(Message msg) {
    Bundle bundle = msg.getData();
    // Missing keys read as 0, false or null, so a Message not built by toMessage leaves the page
    // title null.
    this.mMsgId = bundle.getLong("mMsgId");
    this.mReadyForSending = bundle.getBoolean("mReadyForSending");
    this.mPageTitle = bundle.getString("mPageTitle");
    this.mLastUpdateTime = bundle.getLong("mLastUpdateTime");
  }


  /**
   * Called when the message is ready for sending
   */
  @Override
  public void messageReadyForSending() {
  }

  /**
   * Updating current message with the info from the other message
   */
  @Override
  public void updateMsg(IRMMessage msg) {
    // Stamps the time of the merge itself, not the other message's update time.
    this.mLastUpdateTime = System.currentTimeMillis();

    // An empty title or false flag in msg never overwrites this one: with this title "Home" and
    // msg title "", "Home" stays; once the ready flag is true, a later false leaves it true.
    this.mPageTitle = updateField(this.mPageTitle, msg.getPageTitle(), "");
    this.mReadyForSending = updateField(this.mReadyForSending, msg.isReadyForSending(), false);
  }

  @Override
  public boolean isAllDataInMsg() {
    return true;
  }

  @Override
  public boolean timedout(long timeOutTresholdMs) {
    return false;
  }

  protected String quoatedField(String field) {
    // Puts a backslash before each backslash, pipe or semicolon, so "a|b;c" becomes "a\|b\;c".
    return field.replaceAll("([\\\\|;])", "\\\\$1");
  }

  protected static String nonNull(String value) {
    return (value == null) ? "" : value;
  }

  /**
   * Returns newValue unless it equals emptyValue; equals is called on newValue, so newValue must
   * not be null.
   */
  protected <T> T updateField(T existingValue, T newValue, T emptyValue) {
    return (!newValue.equals(emptyValue)) ? newValue : existingValue;
  }

  @Override
  public String asString() {
    StringBuilder sb = new StringBuilder();
    sb.append("[ID=").append(this.getMsgId() + "\n");
    // A zero update time, the starting value, is left out of the text.
    if (mLastUpdateTime != 0) {
      sb.append("LastUpdateTime: ").append(this.mLastUpdateTime + "\n");
    }
    return sb.toString();
  }

  @Override
  public long getMessageSequence() {
    return mMsgSequence;
  }

  @Override
  public void setMessageSequence(long sequence) {
    mMsgSequence = sequence;
  }

}
