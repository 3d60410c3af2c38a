// Stands in for Google Analytics' Tracker (needs the project's tracking config and Google's servers): plain stand-in
// type.
package com.google.android.gms.analytics;

public class Tracker {
}
