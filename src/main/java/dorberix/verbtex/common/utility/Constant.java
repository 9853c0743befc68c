/*
 * Gathers the app's shared values in static fields of one class with no methods, so other classes
 * read them directly, as FileOpener does with PLACE_LOCAL and MIME_TYPE_PDF. The groups cover
 * store links, language codes, server URL pieces, timeouts and command paths, and server status
 * codes kept as decimal strings. They also cover request header names and values, file names,
 * suffixes and limits, LaTeX command prefixes, editor characters, font choices, preference keys
 * and activity result codes. Some fields are final and some are not, and only the two dialog
 * arrays draw on other values: DEFAULT_FONTSIZE and the Typeface style constants.
 */
package dorberix.verbtex.common.utility;

import android.graphics.Typeface;
import android.net.Uri;

/**
 * Contains the different constants used for the local and remote communication.
 */
public class Constant {


    //
    // Application constants.
    //
    public static Uri MARKET_URI_VERBTEX = Uri.parse("market://details?id=dorberix.verbtex");
    public static Uri MARKET_URI_VERBTEX_PRO = Uri.parse("market://details?id=dorberix.verbtexpro");
    /**
     * Language values are lowercase two-letter ISO 639-1 codes, the same form Locale.getLanguage
     * returns for these languages.
     */
    public static String LANGUAGE_EN = "en";
    public static String LANGUAGE_DE = "de";
    public static String LANGUAGE_FR = "fr";



    //
    // Server constants.
    //
    public static String SERVER_HTTP = "http://";
    /**
     * The scheme prefixes already end in the double slash, so a host can be appended directly;
     * SERVER_PORT 443 is the standard HTTPS port.
     */
    public static String SERVER_HTTPS = "https://";
    public static String SERVER_HOST = "www.app-server.example";
    public static int SERVER_PORT = 443;
    /**
     * Timeouts are plain ints with no unit in the code; the connect and short read values are
     * equal, and the long read value is six times larger.
     */
    public static int SERVER_TIMEOUT_CONNECT = 10000;
    public static int SERVER_TIMEOUT_READ_SHORT = 10000;
    public static int SERVER_TIMEOUT_READ_LONG = 60000;
    /**
     * SERVER_ADDRESS spells out SERVER_HTTPS followed by SERVER_HOST as its own literal, so the
     * three strings are not linked and a host change must be made in both places to keep them
     * equal.
     */
    public static String SERVER_ADDRESS = "https://www.app-server.example";
    /**
     * Every command path starts with a slash and has no trailing one, so appending it to
     * SERVER_ADDRESS yields a complete URL without an extra separator; the route strings do not
     * always match the field names, as SERVER_CMD_REGISTER maps to /enroll and the PDF commands
     * carry a V2 suffix.
     */
    public static String SERVER_ACTION = "/action";
    public static String SERVER_CMD_LOGIN = "/login";
    public static String SERVER_CMD_POLL_SCA = "/pollSca";
    public static String SERVER_CMD_REGISTER = "/enroll";
    public static String SERVER_CMD_LOADPROJECTLIST = "/loadProjectList";
    public static String SERVER_CMD_CREATEPROJECT = "/createProject";
    public static String SERVER_CMD_REMOVEPROJECT = "/removeProject";
    public static String SERVER_CMD_SWITCHPROJECT = "/switchProject";
    public static String SERVER_CMD_RENAMEPROJECT = "/renameProject";
    public static String SERVER_CMD_GETRESOURCES = "/getResources";
    public static String SERVER_CMD_LOADTEXT = "/loadText";
    public static String SERVER_CMD_SAVE = "/save";
    public static String SERVER_CMD_CREATEDOCUMENT = "/createDocument";
    public static String SERVER_CMD_REMOVEDOCUMENT = "/removeDocument";
    public static String SERVER_CMD_QUERYUSER = "/queryUser";
    public static String SERVER_CMD_GENERATEPDF = "/generatePdfV2";
    public static String SERVER_CMD_GENERATEPDFSTATELESS = "/generatePdfLocalV2";
    public static String SERVER_CMD_UPLOADSTATELESS = "/uploadLocal";
    public static String SERVER_CMD_IMPORTPROJECT = "/importProject";
    public static String SERVER_CMD_USEROWNSPROJECT = "/userOwnsProject";
    public static String SERVER_CMD_ADDSHARE = "/addShare";
    public static String SERVER_CMD_LOADSHARELIST = "/loadShareList";
    public static String SERVER_CMD_LOADSHAREDPROJECTLIST = "/loadSharedProjectList";
    public static String SERVER_CMD_REMOVEOWNEDSHARE = "/removeOwnedShare";
    public static String SERVER_CMD_REMOVECOLLABORATEDSHARE = "/removeCollaboratedShare";
    public static String SERVER_CMD_GENERATEZIP = "/generateZip";
    public static String SERVER_CMD_SEND_FEEDBACK = "/sendFeedback";
    public static String SERVER_CMD_CALCULATEDIFF = "/calculateDiff";
    /**
     * The two document paths follow the same leading-slash form as the command paths.
     */
    public static String SERVER_DOCUMENTS_LOCAL = "/documents_local";
    public static String SERVER_DOCUMENTS = "/documents";


    /**
     * MAX_TIMEOUT at 180000 is three times SERVER_TIMEOUT_READ_LONG and eighteen times
     * SERVER_TIMEOUT_CONNECT.
     */
    public static int MAX_TIMEOUT = 180000;







    //
    // Status Codes.
    //
    public static String STATUS_OK = "0";
    /**
     * Status codes are decimal digits held as Strings, so values read from a response must be
     * compared with equals rather than ==; the name prefixes group them in numeric bands, such as
     * 10 to 15 for registration and 20 to 22 for login.
     */
    public static String STATUS_NOK = "5";
    public static String STATUS_REGISTER_PASSWORDS_DONT_MATCH = "10";
    public static String STATUS_REGISTER_USERNAME_EXISTS = "11";
    public static String STATUS_REGISTER_MISSING_FIELD = "12";
    public static String STATUS_REGISTER_DOESNT_ACCEPT_TERMS = "13";
    public static String STATUS_REGISTER_INVALID_CREDENTIALS = "14";
    public static String STATUS_REGISTER_TOO_SHORT_INTERVAL = "15";


    public static String STATUS_LOGIN_MISSING_FIELD = "20";
    public static String STATUS_LOGIN_INVALID_CREDENTIALS = "21";
    public static String STATUS_LOGIN_INACTIVE = "22";
    /**
     * The project band from 30 to 39 has gaps at 35, 37 and 38, so the numbering is not
     * contiguous.
     */
    public static String STATUS_PROJECT_INVALID_NAME = "30";
    public static String STATUS_PROJECT_NOT_FOUND = "31";
    public static String STATUS_PROJECT_EXISTS = "32";
    public static String STATUS_PROJECT_USER_DOESNT_OWN_PROJECT = "33";
    public static String STATUS_PROJECT_CHANGE_IS_THE_SAME = "34";
    public static String STATUS_INVALID_STRUCTURE = "36";
    public static String STATUS_PROJECT_MAX_EXCEEDED = "39";
    public static String STATUS_RESOURCE_FILE_TOO_BIG = "40";
    public static String STATUS_PREVIEWER_TOO_SHORT_INTERVAL = "53";
    public static String STATUS_PREVIEWER_MAX_DOCUMENTS_EXCEEDED = "54";
    public static String STATUS_PREVIEWER_MAX_UPLOAD_SIZE_REACHED = "55";

    public static String STATUS_DOCUMENT_INVALID_NAME = "60";
    public static String STATUS_DOCUMENT_EXISTS = "61";
    public static String STATUS_ZIP_PROCESSING = "83";
    public static String STATUS_ERROR_USER_NOT_LOGGED_IN = "90";

    /**
     * Sharing codes occupy 140 to 146 in one unbroken run.
     */
    public static String STATUS_SHARE_USER_NOT_EXISTS = "140";
    public static String STATUS_SHARE_USER_ALREADY_AUTHORIZED = "141";
    public static String STATUS_SHARE_MAX_EXCEEDED = "142";
    public static String STATUS_SHARE_NOT_PROJECT_OWNER = "143";
    public static String STATUS_SHARE_NOT_ALLOWED_YOURSELF = "144";
    public static String STATUS_SHARE_NOT_WRITABLE = "145";
    public static String STATUS_SHARE_CONFLICTING_CHANGE = "146";

    /**
     * Codes from 300 upward cover the local upload and document limits and the two SCA states, 380
     * and 385.
     */
    public static String STATUS_LOCAL_UPLOAD_LIMIT = "300";
    public static String STATUS_LOCAL_DOCUMENT_LIMIT = "301";
    public static String STATUS_SCA_ACTIVE = "380";
    public static String STATUS_SCA_WAIT = "385";

    public static String STATUS_NO_INTERNET_CONNECTION = "500";
    public static String STATUS_TASK_CANCELED = "501";




    //
    // Header constants.
    //
    public static final String HEADER_KEY_MOBILE = "mobile";
    /**
     * HEADER_KEY_MOBILE and HEADER_VALUE_MOBILE form one header pair, while HEADER_KEY_CLIENT_ID
     * has no value constant here.
     */
    public static final String HEADER_VALUE_MOBILE = "a";
    public static final String HEADER_KEY_CLIENT_ID = "clientId";
    public static final String HEADER_KEY_CONTENT_TYPE = "Content-Type";
    /**
     * This content type declares the body as URL-encoded form fields in UTF-8, so each key and
     * value must be percent-encoded and joined with = and &.
     */
    public static final String HEADER_VALUE_CONTENT_TYPE = "application/x-www-form-urlencoded; charset=UTF-8";




    //
    // Documents and files.
    //
    public static String APP_NAME = "VerbTeX";
    /**
     * PLACE_LOCAL names the folder under the app directory whose path FileOpener strips from a PDF
     * path, plus one separator character, before passing the rest to the synchronizer.
     */
    public static String PLACE_LOCAL = "Local";
    public static String PLACE_REMOTE = "Remote";
    /**
     * Suffix constants include the leading dot, so the name document plus DOCUMENT_TEX gives
     * document.tex, which is the value of DOCUMENT_ROOT.
     */
    public static String DOCUMENT_TEX = ".tex";
    public static String DOCUMENT_ROOT = "document.tex";
    public static String DOCUMENT_BIB = ".bib";
    public static String DOCUMENT_BIB_DEFAULT_FILENAME = "document.bib";
    public static String PROJECT_TEMPLATE = "project_template.tex";
    public static String DOCUMENT_TEMPLATE = "template.tex";
    /**
     * MIME_TYPE_PDF is the type FileOpener sets on its view intent, so the system offers apps that
     * handle PDF files.
     */
    public static String MIME_TYPE_PDF = "application/pdf";
    public static String MIME_TYPE_TXT = "text/plain";


    public static final String TYPE = "type";
    public static final String ACTION_UPDATE = "update";
    public static final int TYPE_NONE = 0;
    public static final int TYPE_DOCUMENT = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_OTHER = 2;
    public static final int TYPE_LOCAL = 1;
    public static final int TYPE_REMOTE = 2;
    public static final int TYPE_RESSOURCE_DOCUMENTS = 0;
    public static final int LIMIT_LOCAL_PROJECTS = 4;
    public static final int LIMIT_LOCAL_DOCUMENTS = 2;
    public static final int LIMIT_LOCAL_DOCUMENTS_PRO_UPLOAD = 250;
    public static final int LIMIT_LOCAL_RESOURCES_UPLOAD = 4;

    public static final String ENCRYPTION_KEY_ALIAS = "KEY_CLOUD_FREE";


    /**
     * These suffixes also include the leading dot, matching DOCUMENT_TEX and DOCUMENT_BIB.
     */
    public static String SUFFIX_PDF = ".pdf";
    public static String SUFFIX_STY = ".sty";
    public static String SUFFIX_CLS = ".cls";
    public static String SUFFIX_ZIP = ".zip";




    //
    // Maximal/Minimal length.
    //
    public static final int MIN_PROJECTNAME_LENGTH = 2;
    public static final int MIN_DOCUMENTNAME_LENGTH = 2;
    public static final int MIN_USERNAME_LENGTH = 4;


    /**
     * Together with the maximum below, this bounds cloud root location lengths to the range 3 to
     * 36.
     */
    public static final int MIN_CLOUD_ROOT_LOCATION_LENGTH = 3;
    public static final int MAX_CLOUD_ROOT_LOCATION_LENGTH = 36;

    public static final int MAX_PROJECTS_CLOUD = 4;
    public static final int MAX_DOCUMENTS_CLOUD = 4;

    /**
     * 20971520 is 20 × 1024 × 1024, and ZIP_ERROR_FILESIZE at 41943040 is exactly twice that, so
     * the warning level sits below the error level.
     */
    public static final int ZIP_WARN_FILESIZE = 20971520; // 20 MB
    public static final int ZIP_ERROR_FILESIZE = 41943040; //40 MB


    //
    // Document templates.
    //
    public static String TEX_DOCUMENT_CLASS = "\\documentclass";
    /**
     * Each doubled backslash in the source is one backslash in the string, so TEX_SECTION holds
     * eight characters: one backslash and the word section.
     */
    public static String TEX_PART = "\\part";
    public static String TEX_CHAPTER = "\\chapter";
    public static String TEX_SECTION = "\\section";
    public static String TEX_SUBSECTION = "\\subsection";
    public static String TEX_SUBSUBSECTION = "\\subsubsection";
    public static String TEX_PARAGRAPH = "\\paragraph";
    public static String TEX_SUBPARAGRAPH = "\\subparagraph";

    /**
     * TEX_INCLUDE and TEX_INPUT carry only the command name, without braces or a file argument.
     */
    public static String TEX_INCLUDE = "\\include";
    public static String TEX_INPUT = "\\input";





    //
    // Toolbar constants.
    //

    public static final String TOOLBAR_CHARACTER_DOLLAR             = "$";
    public static final String TOOLBAR_CHARACTER_COMMENT            = "%";
    public static final String TOOLBAR_CHARACTER_BACKSLASH          = "\\";
    public static final String TOOLBAR_CHARACTER_CURLY_BRACE_OPEN   = "{";
    public static final String TOOLBAR_CHARACTER_CURLY_BRACE_CLOSE  = "}";
    public static final String TOOLBAR_CHARACTER_SQUARED_BRACKET_OPEN   = "[";
    public static final String TOOLBAR_CHARACTER_SQUARED_BRACKET_CLOSE  = "]";




    //
    // Basic structure constants.
    //

    public static String CHARACTER_EMPTY = "";
    /**
     * CHARACTER_SEPARATOR is a fixed forward slash rather than File.separator, and
     * CHARACTER_NEWLINE is a bare line feed with no carriage return.
     */
    public static String CHARACTER_WHITESPACE = " ";
    public static String CHARACTER_NEWLINE = "\n";
    public static String CHARACTER_GREATER = ">";
    public static String CHARACTER_LOWER = "<";
    public static String CHARACTER_SEPARATOR = "/";
    public static String CHARACTER_BACKSLASH = "\\";




    //
    // Formatting constants.
    //
    public static final String SINGLE_TAB = "    ";



    /**
     * DEFAULT_FONTSIZE is written as the int literal 16 and widened to the float 16.0.
     */
    public static final float DEFAULT_FONTSIZE = 16;
    /**
     * The size array holds 12, 16 and 20, so DIALOG_FONTSIZE_DEFAULT at index 1 selects
     * DEFAULT_FONTSIZE; reordering the array would change which size that index means.
     */
    public static final float[] DIALOG_FONTSIZE_SIZES = {12f, DEFAULT_FONTSIZE, 20f};
    public static final int[] DIALOG_FONTSTYLE_STYLES = {Typeface.NORMAL, Typeface.BOLD};
    /**
     * Index 1 picks Typeface.BOLD from DIALOG_FONTSTYLE_STYLES, while index 0 would give
     * Typeface.NORMAL.
     */
    public static final int DEFAULT_FONT_STYLE_INDEX = 1;
    public static final int DIALOG_FONTSIZE_DEFAULT = 1;






    //
    // Preferences.
    //
    public static final String PREF_PRIVACY =  "prefPrivacy";
    /**
     * Every key value here is distinct; a key is identified by its string rather than its field
     * name, so changing a value while keeping the field makes it a different key.
     */
    public static final String PREF_TERMS =  "prefTerms";
    public static final String PREF_UPGRADE =  "prefUpgrade";
    public static final String PREF_RATE_MARKET =  "prefRateMarket";
    public static final String PREF_REMEMBER_ME = "prefRememberMe";
    public static final String PREF_REMEMBER_ME_PASSWORD = "prefRememberMePassword";
    /**
     * Each _ENC key is a separate string from its plain counterpart, so the plain and Enc forms
     * are two different keys.
     */
    public static final String PREF_REMEMBER_ME_PASSWORD_ENC = "prefRememberMePasswordEnc";
    public static final String PREF_REMEMBER_ME_USERNAME = "prefRememberMeUsername";
    public static final String PREF_REMEMBER_ME_USERNAME_ENC = "prefRememberMeUsernameEnc";
    public static final String PREF_ENGINE =  "prefEngine";
    public static final String PREF_FONT_FAMILY =  "prefFontFamily";
    public static final String PREF_FONT_SIZE =  "prefFontSize";
    public static final String PREF_THEME =  "prefTheme";

    /**
     * The three counter keys drop the Stat part of their field names, so PREF_STAT_LOCAL_PDF_COUNT
     * holds prefLocalPdfCount.
     */
    public static final String PREF_STAT_LOCAL_PDF_COUNT =  "prefLocalPdfCount";
    public static final String PREF_STAT_OFFLINE_PDF_COUNT =  "prefOfflinePdfCount";
    public static final String PREF_STAT_CLOUD_PDF_COUNT =  "prefCloudPdfCount";

    public static final String PREF_IS_VERBTEX_PRO = "prefIsVerbtexPro";
    public static final String PREF_MANAGE_FILES_FOLDER = "prefManageFilesFolder";
    public static final String PREF_IS_SIMPLE_PDF_FILENAME = "prefIsSimplePdfFilename";
    public static final String PREF_LINK_TO_DROPBOX = "prefLinkToDropbox";
    public static final String PREF_LINK_TO_BOX = "prefLinkToBox";
    public static final String PREF_DROPBOX_LOCATION = "prefDropboxLocation";
    public static final String PREF_BOX_LOCATION = "prefBoxLocation";
    public static final String PREF_BOX_ACCESS_TOKEN = "prefBoxAccessToken";
    public static final String PREF_BOX_ACCESS_TOKEN_ENC = "prefBoxAccessTokenEnc";
    public static final String PREF_BOX_REFRESH_TOKEN = "prefBoxRefreshToken";
    public static final String PREF_BOX_REFRESH_TOKEN_ENC = "prefBoxRefreshTokenEnc";
    public static final String PREF_IS_ACCEPT_TERMS_OF_USE = "prefIsAcceptTermsOfUse";
    public static final String PREF_CRASHED_LAST_TIME = "prefCrashedLastTime";
    public static final String PREF_ADMIN_CLOUD_MODE = "prefAdminCloudMode";
    public static final String PREF_BIBLIOGRAPHY = "prefBibliography";
    public static final String PREF_AUTOSAVE_INTERVAL = "prefAutosaveInterval";
    public static final String PREF_IS_FILE_LOG_ENABLED = "prefIsFileLogEnabled";
    public static final String PREF_IS_TOOLBAR_CUSTOM_KEYS_SHOWN = "prefIsToolbarCustomKeysShown";
    public static final String PREF_IS_OFFLINE_COMPILATION_ENABLED = "prefIsOfflineCompilationEnabled";
    public static final String PREF_IS_TOOLBAR_ACTIONS_SHOWN = "prefIsToolbarActionsShown";
    public static final String PREF_ENABLE_AUTO_INDENT = "prefEnableAutoIndent";
    public static final String PREF_ENABLE_CODE_COMPLETION = "prefEnableCodeCompletion";
    public static final String PREF_ENABLE_SYNTAX_HIGHLIGHTING = "prefEnableSyntaxHighlighting";
    public static final String PREF_ENABLE_LINE_NUMBERS = "prefEnableLineNumbers";
    public static final String PREF_KEEP_SCREEN_ON = "prefKeepScreenOn";
    public static final String PREF_GIT_AUTHOR = "prefGitAuthor";
    public static final String PREF_GIT_EMAIL = "prefGitEmail";
    public static final String PREF_GIT_USERNAME_ENC = "prefGitUsernameEnc";
    public static final String PREF_GIT_PASSWORD_ENC = "prefGitPasswordEnc";





    public static final String DB_CREDENTIAL = "credential";




    //
    // Values for the app rating dialog.
    //
    public static final int RATE_COUNT_SHOW = 3;
    /**
     * At -1 this value lies below any count of zero or more, so it cannot collide with
     * RATE_COUNT_SHOW or with any other non-negative count.
     */
    public static final int RATE_COUNT_NEVER = -1;


    //
    // Defines result codes for different activities.
    //
    public static final int RESULT_CODE_LOG_NOX = 1500;
    /**
     * The two result codes, 1500 and 1550, differ so that each activity's result can be told
     * apart.
     */
    public static final int RESULT_CODE_GIT = 1550;


    //
    // Whether this apk is build for amazon purpose.
    //
    public static boolean APP_AMAZON = false;


}
