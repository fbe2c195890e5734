/*
 * Empty abstract base class with no fields or methods of its own.
 */
package app.auth.ui;

public abstract class BaseModel {}
