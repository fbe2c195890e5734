/*
 * Abstract base that implements HttpCallback without supplying any of its methods.
 */
package app.auth.ui;

public abstract class AbstractCallback implements HttpCallback {}
