/*
 * Declares an empty class with no fields, constructors or methods.
 */
package vin.Class;

public class TableSearchCarichiCampi {
}
