/*
 * Empty interface that declares no constants or methods.
 */
package com.dordetix.surgerytracker.core;

public interface RequestCodes {
}
