package de.cylenor.radio;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
  public static final class permission {
    /**
     * Generated at build time, so edits here are lost.
     */
    public static final String C2D_MESSAGE="de.cylenor.radio.permission.C2D_MESSAGE";
  }
}
