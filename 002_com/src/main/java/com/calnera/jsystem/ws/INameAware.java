/*
 * Lets an object be given a name after construction and report it back.
 */
package com.calnera.jsystem.ws;

public interface INameAware {

  void setName(String name);
  String getName();

}
