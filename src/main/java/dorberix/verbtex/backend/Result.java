package dorberix.verbtex.backend;

/**
 * Outcome of a background task: either a result value or the exception that ended the task.
 */
public class Result<T> {

    private T result;
    private Exception exception;

    public Result(T result) {
        this.result = result;
    }

    public Result(Exception exception) {
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }

    public T getResult() {
        return result;
    }
}
