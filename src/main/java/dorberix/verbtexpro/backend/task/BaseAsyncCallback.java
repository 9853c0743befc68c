/*
 * Abstract base implementing IAsyncCallback, adding no members of its own.
 */
package dorberix.verbtexpro.backend.task;

import dorberix.verbtexpro.backend.IAsyncCallback;

public abstract class BaseAsyncCallback<T> implements
		IAsyncCallback<T> {
	
}
