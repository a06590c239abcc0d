/*
 * Declares a package-private class with no fields or methods.
 */
package com.apptimize;

class EmptyHolder {}
