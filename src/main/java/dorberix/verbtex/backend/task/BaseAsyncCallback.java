/*
 * Abstract IAsyncCallback base with no members; subclasses supply the callback methods.
 */
package dorberix.verbtex.backend.task;

import dorberix.verbtex.backend.IAsyncCallback;

public abstract class BaseAsyncCallback<T> implements IAsyncCallback<T> {}
