package com.dordetix.surgerytracker.core.db;

/**
 * An extension of procedure
 *
 */
public class SurgeryPicsTag extends Procedure{
}
