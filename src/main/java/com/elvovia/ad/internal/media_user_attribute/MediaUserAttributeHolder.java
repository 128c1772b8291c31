/*
 * Declares an empty public class with no members.
 */
package com.elvovia.ad.internal.media_user_attribute;

public class MediaUserAttributeHolder {}
