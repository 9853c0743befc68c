package dorberix.verbnox;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dorberix.verbnox.parser.ParseException;
import dorberix.verbnox.pdf.PdfGenerator;
import dorberix.verbnox.pdf.PdfState;
import dorberix.verbnox.utility.Constant;
import dorberix.verbnox.utility.Injector;
import dorberix.verbtex.backend.model.GeneratePdfData;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;

/**
 * Front of the Verbnox engine for the app. The engine is the Java one of this package
 * (pdf.PdfGenerator with its lexer, parser and generators); its progress, messages and command
 * lists are handed on in the forms the app reads.
 */
public class VerbnoxWrapper
{
    private static VerbnoxWrapper instance;

    private static final ILogger logger = LogManager.getLogger();

    /**
     * True when the engine is available; the Java engine always is. Every public method checks it
     * and otherwise returns an empty list or does nothing.
     */
    public static boolean isLoaded = true;

    private List<String> getSupportedEnvironments() {
        return new ArrayList<>(Arrays.asList(Constant.SUPPORTED_ENVIRONMENTS));
    }

    private List<String> getSupportedTexCommands() {
        return new ArrayList<>(Arrays.asList(Constant.SUPPORTED_COMMANDS));
    }

    private List<TexCommand> getTexCommands() {
        return new ArrayList<>(Arrays.asList(TexCommands.commands));
    }

    /**
     * The engine's messages of the last run: level is the ordinal of Info, Warn, Error.
     */
    private List<VerbnoxMessage> getMessages() {
        List<VerbnoxMessage> messages = new ArrayList<>();
        for (dorberix.verbnox.utility.VerbnoxMessage engineMessage : PdfState.messages) {
            VerbnoxMessage message = new VerbnoxMessage();
            message.level = engineMessage.level.ordinal();
            message.text = engineMessage.text;
            if (engineMessage.metaInfo != null) {
                message.metaInfo = new MetaInfo();
                message.metaInfo.file = engineMessage.metaInfo.file;
                message.metaInfo.line = engineMessage.metaInfo.line;
            }
            messages.add(message);
        }
        return messages;
    }

    /**
     * Clears what a run leaves behind; generate itself resets the generators at its start.
     */
    private void reset() {
        Injector.inject(PdfGenerator.class).reset();
        PdfState.reset(null);
    }

    public static VerbnoxWrapper getInstance() {
        if (instance == null) {
            instance = new VerbnoxWrapper();
        }
        return instance;
    }

    private VerbnoxWrapper() {

    }

    /**
     * Generates the PDF of input into pdfFile; images are looked up in rootDir. The progress
     * states 1 to 6 go to callbackState on the main thread. The engine throws on fatal problems
     * (a missing brace, a missing \begin{document}...): these become the run's error message.
     */
    public void execute(final Context context, final GeneratePdfData input, final ICallbackState callbackState, final File rootDir, File pdfFile)
    {
        if (!isLoaded) {
            logger.warn("[execute] Library not loaded yet.");
            return;
        }
        Injector.initialize(context);
        Handler handler = new Handler(Looper.getMainLooper(), message -> {
            callbackState.execute(message.what);
            return true;
        });
        try {
            Injector.inject(PdfGenerator.class).generate(input, rootDir, pdfFile, handler);
        }
        catch (Exception e) {
            logger.error(e, "[execute] Could not generate PDF.");
            PdfState.messages.add(new dorberix.verbnox.utility.VerbnoxMessage(e.getMessage(),
                    dorberix.verbnox.utility.VerbnoxMessage.Level.Error,
                    dorberix.verbnox.utility.VerbnoxMessage.Location.PdfGenerator,
                    e instanceof ParseException ? ((ParseException) e).metaInfo : null));
        }
    }

    public List<String> getSupportedEnvs() {
        if (!isLoaded) {
            logger.warn("[execute] Library not loaded yet.");
            return new ArrayList<>();
        }
        return getSupportedEnvironments();
    }

    public List<String> getSupportedTexCmds() {
        if (!isLoaded) {
            logger.warn("[execute] Library not loaded yet.");
            return new ArrayList<>();
        }
        return getSupportedTexCommands();
    }

    public List<TexCommand> getTexCmds() {
        if (!isLoaded) {
            logger.warn("[execute] Library not loaded yet.");
            return new ArrayList<>();
        }
        return getTexCommands();
    }

    public List<VerbnoxMessage> getVerbnoxMessages() {
        if (!isLoaded) {
            logger.warn("[execute] Library not loaded yet.");
            return new ArrayList<>();
        }
        return getMessages();
    }

    public void resetAll() {
        if (!isLoaded) {
            logger.warn("[execute] Library not loaded yet.");
            return;
        }
        reset();
    }
}
