package fr.ocelet.runtime;

/**
 * The runtime list that FieldsPostgis returns.
 */
public class List<T> extends java.util.ArrayList<T> {
}
