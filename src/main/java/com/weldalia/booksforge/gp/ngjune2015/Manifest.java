/*
 * Exposes this app package's C2D_MESSAGE permission name as a string constant.
 */
package com.weldalia.booksforge.gp.ngjune2015;

public final class Manifest {
  public static final class permission {

    public static final String C2D_MESSAGE="com.weldalia.booksforge.gp.ngjune2015.permission.C2D_MESSAGE";
  }
}
