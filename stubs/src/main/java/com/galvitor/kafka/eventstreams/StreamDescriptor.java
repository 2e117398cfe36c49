package com.galvitor.kafka.eventstreams;

/** Stand-in: settings of a stream to change; a setting not set is left as it is. */
public class StreamDescriptor {

  private String consumePerms;
  private String adminPerms;

  public void setConsumePerms(String consumePerms) {
    this.consumePerms = consumePerms;
  }

  public String getConsumePerms() {
    return consumePerms;
  }

  public void setAdminPerms(String adminPerms) {
    this.adminPerms = adminPerms;
  }

  public String getAdminPerms() {
    return adminPerms;
  }
}
