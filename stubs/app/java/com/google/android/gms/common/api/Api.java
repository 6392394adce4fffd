package com.google.android.gms.common.api;

/**
 * Stands in for Google Play services' Api (play-services-base; the Play services app that serves
 * the APIs is not on this host): names an API a GoogleApiClient is built with, such as
 * LocationServices.API.
 */
public final class Api {
}
