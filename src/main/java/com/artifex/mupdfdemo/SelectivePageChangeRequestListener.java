/*
 * No-argument page-change hook; the gplay MainActivity implements it to gate paid pages.
 */
package com.artifex.mupdfdemo;

public interface SelectivePageChangeRequestListener
{
    void onPageChangeRequest();
}
