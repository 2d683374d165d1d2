package com.fenvonia.sfg;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
  public static final class permission {
    /**
     * Prefixed with the package name so the permission is unique to this app.
     */
    public static final java.lang.String C2D_MESSAGE="com.fenvonia.sfg.permission.C2D_MESSAGE";
  }
}
