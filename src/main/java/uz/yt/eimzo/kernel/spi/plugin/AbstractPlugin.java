/*
 * Base for plugins that expose annotated methods as JSON-callable functions. At construction it
 * reflects over the concrete class's own declared methods, records each one that returns
 * JsonResponse and is marked with Func as a FuncDef with its ArgDef list, and builds the Gson
 * instance. process parses a JSON call, selects a FuncDef by plugin name, function name, argument
 * count and version, checks required arguments and invokes the method reflectively, turning
 * reflection failures into JsonRuntimeException responses; getApiDoc renders the same FuncDef list
 * as text. The protected password helpers prompt the user and cache the key password in
 * SessionData under two keys with an expiry time.
 */
package uz.yt.eimzo.kernel.spi.plugin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Provider;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import uz.yt.eimzo.kernel.gui.controller.Notifier;
import uz.yt.eimzo.kernel.gui.controller.NotifyType;
import uz.yt.eimzo.kernel.gui.controller.PasswordFrameController;
import uz.yt.eimzo.kernel.gui.controller.PasswordFrameController.PasswordInfo;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.exception.FunctionException;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFunctionCall;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;

public class AbstractPlugin implements Plugin {

    protected String name;
    protected String description;
    protected Provider provider;
    protected Notifier notifier;
    protected SessionManager sessionManager;
    /**
     * Read by the constructor when it builds Gson; a subclass constructor can only assign this
     * after the super constructor has run, so such a change does not affect how dates are parsed.
     */
    protected String dateFormat = "yyyy.MM.dd HH:mm:ss";

    private final Gson gson;
    /**
     * Filled once in the constructor and only read afterwards.
     */
    private final List<FuncDef> funcDefs;

    /**
     * Per-parameter metadata; it defaults to the name pN, an empty description and required,
     * unless an Arg annotation on that parameter overrides all three.
     */
    class ArgDef {

        String name;
        String description;
        boolean optional;

        public ArgDef(String name, String description, boolean optional) {
            this.name = name;
            this.description = description;
            this.optional = optional;
        }
    }

    /**
     * Binds a callable name and version to a reflected Method; args holds one ArgDef per Java
     * parameter in declaration order, and process uses its size as the exact argument count.
     */
    class FuncDef {

        String name;
        String version;
        String description;
        Method method;
        List<ArgDef> args;

        public FuncDef(String name, String version, String description, Method method) {
            this.name = name;
            this.version = version;
            this.description = description;
            this.method = method;

            this.args = new LinkedList<>();
        }
    }

    public AbstractPlugin(String name, String description) {
        this.name = name;
        this.description = description;

        gson = new GsonBuilder()
                .disableHtmlEscaping()
                .setPrettyPrinting()
                .setDateFormat(dateFormat)
                .create();

        funcDefs = new LinkedList<>();
        // getDeclaredMethods returns only methods declared by the runtime class itself, not
        // inherited ones, and in no particular order, so functions in an intermediate superclass
        // are not registered and the order of funcDefs is not fixed.
        Method[] methods = getClass().getDeclaredMethods();
        for (Method method : methods) {
            // The return type must be exactly JsonResponse; a method declared to return a subclass
            // is skipped.
            if (method.getReturnType().equals(JsonResponse.class)
                    && method.isAnnotationPresent(Func.class)) {

                Func func = method.getAnnotation(Func.class);
                // An empty Func name falls back to the Java method name.
                String funcName = func.name().isEmpty() ? method.getName() : func.name();
                FuncDef funcDef = new FuncDef(funcName, func.version(), func.desc(), method);
                funcDefs.add(funcDef);

                Annotation[][] paramAnnots = method.getParameterAnnotations();

                int paramIndex = 0;
                for (Annotation[] annotations : paramAnnots) {
                    // Example: an unannotated second parameter becomes p1, required, with an empty
                    // description.
                    ArgDef arg = new ArgDef("p" + paramIndex, "", false);
                    for (Annotation annotation : annotations) {
                        if (annotation.annotationType().equals(Arg.class)) {
                            arg.name = ((Arg) annotation).name();
                            arg.description = ((Arg) annotation).desc();
                            arg.optional = ((Arg) annotation).optional();
                        }
                    }
                    funcDef.args.add(arg);
                    paramIndex++;
                }
            }
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setProvider(Provider provider) {
        this.provider = provider;
    }

    @Override
    public void setNotifier(Notifier notifier) {
        this.notifier = notifier;
    }

    @Override
    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    private FuncDef findFuncDef(JsonFunctionCall call) {
        // Null fields become empty strings so the comparisons below need no null checks; the
        // function version is not trimmed, unlike the others.
        String plugin = call.getPlugin() == null ? "" : call.getPlugin().trim();
        String pluginVersion = call.getPluginVersion() == null ? "" : call.getPluginVersion().trim();
        String callName = call.getName() == null ? "" : call.getName().trim();
        String[] arguments = call.getArguments() == null ? new String[0] : call.getArguments();
        String callVersion = call.getVersion() == null ? "" : call.getVersion();

        // An empty plugin name matches any plugin; a non-empty one must equal getName exactly.
        if (!plugin.isEmpty() && !plugin.equals(getName())) {
            return null;
        }

        if (!pluginVersion.isEmpty() && !pluginVersion.equals(callVersion)) {
            return null;
        }

        // Without a function name nothing can match.
        if (callName.isEmpty()) {
            return null;
        }

        for (FuncDef funcDef : funcDefs) {
            if (!funcDef.name.equals(callName)) {
                continue;
            }

            // Counts must match exactly, so optional arguments still have to be sent, possibly as
            // null or blank.
            if (arguments.length != funcDef.args.size()) {
                continue;
            }

            // An empty call version accepts the first FuncDef with a matching name and count;
            // otherwise the versions must be equal. For example, a call to foo with version 2 and
            // one argument skips foo version 1 and returns foo version 2.
            if ((!callVersion.isEmpty() && callVersion.equals(funcDef.version))
                    || callVersion.isEmpty()) {
                return funcDef;
            }
        }
        return null;
    }

    @Override
    public JsonResponse process(String json) throws FunctionException {
        // Malformed JSON makes Gson throw its own unchecked exception, which is not caught here.
        JsonFunctionCall call = gson.fromJson(json, JsonFunctionCall.class);
        FuncDef funcDef = findFuncDef(call);
        // Null tells the caller that this plugin does not handle the call, as the Plugin contract
        // requires.
        if (funcDef == null) {
            return null;
        }
        try {
            String[] arguments = call.getArguments() == null ? new String[0] : call.getArguments();
            for (int i = 0; i < arguments.length; i++) {
                // An argument counts as missing when it is null or only whitespace, and the index
                // in the failure message is zero-based; args.get(i) is in range because
                // findFuncDef already matched the counts.
                if ((arguments[i] == null || arguments[i].trim().isEmpty())
                        && !funcDef.args.get(i).optional) {
                    return new JsonFailResponse("Обнаружен недействительный аргумент #" + i);
                }
            }
            // All arguments are passed as Strings, so a target method with other parameter types
            // fails with IllegalArgumentException and ends up as a JsonRuntimeException; a null
            // argument array reaches here only for zero-parameter methods, which Method.invoke
            // accepts.
            return (JsonResponse) funcDef.method.invoke(this, (Object[]) call.getArguments());
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            // InvocationTargetException is unwrapped so the response names the exception thrown by
            // the function itself.
            Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
        }
    }

    @Override
    public String getApiDoc() {
        // Builds the document by string concatenation in funcDefs order; each function lists its
        // name, version, description, arguments and the plugin name, and optional is written as a
        // quoted true or false.
        StringBuilder sb = new StringBuilder();
        sb.append("{").append("\n");
        sb.append("\t\"").append("name").append("\": \"").append(name).append("\",").append("\n");
        sb.append("\t\"").append("description").append("\": \"").append(description).append("\"");
        // With no functions, the functions key is omitted entirely.
        if (!funcDefs.isEmpty()) {
            sb.append(",\n");
            sb.append("\t\"").append("functions").append("\": ").append("[");
            Iterator<FuncDef> funcIterator = funcDefs.iterator();
            while (funcIterator.hasNext()) {
                FuncDef funcDef = funcIterator.next();

                sb.append("{").append("\n");
                sb.append("\t\t\"").append("name").append("\": \"").append(funcDef.name).append("\",").append("\n");
                sb.append("\t\t\"").append("version").append("\": \"").append(funcDef.version).append("\",").append("\t\n");
                sb.append("\t\t\"").append("description").append("\": \"").append(funcDef.description).append("\",").append("\n");

                sb.append("\t\t\"").append("arguments").append("\": ").append("[");
                if (!funcDef.args.isEmpty()) {
                    Iterator<ArgDef> argIterator = funcDef.args.iterator();
                    while (argIterator.hasNext()) {
                        ArgDef argDef = argIterator.next();
                        sb.append("{").append("\n");
                        sb.append("\t\t\t").append("\"").append("name").append("\" : \"").append(argDef.name).append("\",\n");
                        sb.append("\t\t\t").append("\"").append("optional").append("\" : \"").append(argDef.optional).append("\",\n");
                        sb.append("\t\t\t").append("\"").append("description").append("\" : \"").append(argDef.description).append("\"\n");
                        // A comma is written only when more elements remain, so none follows the
                        // last one.
                        sb.append("\t\t").append("}").append(argIterator.hasNext() ? "," : "");
                    }
                    sb.append("],").append("\n");
                } else {
                    sb.append("],\n");
                }
                sb.append("\t\t\"").append("plugin").append("\": \"").append(name).append("\"\n");

                sb.append("\t").append("}").append(funcIterator.hasNext() ? "," : "");

            }
            sb.append("]").append("\n");
        } else {
            sb.append("\n");
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Request password from user.
     *
     * @param title Window title
     * @param text Description
     * @param showCheckBox Show check box
     * @return Password data
     */
    protected PasswordInfo getPassword(String title, String text, boolean showCheckBox) {
        // The showCheckBox flag decides whether the dialog offers the choice that askKeyPassword
        // turns into the longer caching period.
        PasswordFrameController controller = new PasswordFrameController();
        controller.setCheckBoxVisible(showCheckBox);
        controller.getPassword(title, text);
        return controller.getPasswordInfo();
    }

    /**
     * Get date time after specified minutes from now.
     *
     * @param minutes Minutes
     * @return Expiration time
     */
    protected long getTimeAfterMinutes(int minutes) {
        // Returns epoch milliseconds, and negative minutes give a time in the past; for example,
        // 10:00 plus 360 minutes yields 16:00 of the same day.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.MINUTE, minutes);
        return cal.getTime().getTime();
    }

    /**
     * Check expiration of date.
     *
     * @param time Expiration time
     * @return Expiration status
     */
    protected boolean isExpired(long time) {
        Date now = new Date();
        Date at = new Date(time);
        // The comparison is strict, so a time equal to now is not yet expired.
        return now.after(at);
    }

    /**
     * Get saved key password for session.
     *
     * @param sessionData Data for session
     * @return Saved password, or null if absent or expired
     */
    protected String getKeyPassword(SessionData sessionData) {
        if (sessionData == null) {
            return null;
        }

        // A password stored without an expiry entry is returned without any expiry check; the
        // stored values must be a String and a Long, or the casts throw ClassCastException.
        if (sessionData.containsKey("$$PASSWORD")) {
            if (sessionData.containsKey("$$PASSWORD_EXPIRES_AT")) {
                Long time = (Long) sessionData.get("$$PASSWORD_EXPIRES_AT");
                if (isExpired(time)) {
                    return null;
                }
            }
            return (String) sessionData.get("$$PASSWORD");
        }
        return null;
    }

    /**
     * Expire password for key. Removes data for key password.
     *
     * @param sessionData Data for session
     */
    protected void expirePassword(SessionData sessionData) {
        // sessionData must not be null here, unlike in getKeyPassword.
        sessionData.remove("$$PASSWORD");
        sessionData.remove("$$PASSWORD_EXPIRES_AT");
    }

    /**
     * Put key password into session data for specified minutes.
     *
     * @param password Key password
     * @param minutes Minutes for expire this key
     * @param sessionData Session data
     */
    protected void savePasswordForMinutes(String password, int minutes, SessionData sessionData) {
        // Overwrites any earlier password and expiry for this session.
        sessionData.put("$$PASSWORD", password);
        sessionData.put("$$PASSWORD_EXPIRES_AT", getTimeAfterMinutes(minutes));
    }

    /**
     * Request and get password.
     *
     * @param title Window title
     * @param text Description
     * @return Password
     */
    protected String askKeyPassword(String title, String text) {
        // With no session and force set to true, this always prompts, never caches and hides the
        // save option.
        return askKeyPassword(title, text, null, true, false);
    }

    /**
     * Request and get password.
     *
     * @param title Window title
     * @param text Description
     * @param sessionData Session data
     * @return Password
     */
    protected String askKeyPassword(String title, String text, SessionData sessionData) {
        // Reuses a cached, unexpired password and offers the save option.
        return askKeyPassword(title, text, sessionData, false, true);
    }

    /**
     * Request and get password.
     *
     * @param title Window title
     * @param text Description
     * @param sessionData Session data
     * @param force Forcibly request password
     * @return Password
     */
    protected String askKeyPassword(String title, String text, SessionData sessionData, boolean force) {
        return askKeyPassword(title, text, sessionData, force, true);
    }

    /**
     * Get key password.
     *
     * @param title Window title
     * @param text Description
     * @param sessionData Session data or cache
     * @param force Forcibly request password
     * @param allowSave Show option to save password temporarily
     * @return key password
     */
    protected String askKeyPassword(String title, String text, SessionData sessionData, boolean force, boolean allowSave) {
        // The cached password is fetched first, even when force will override it.
        String password = getKeyPassword(sessionData);
        if (force || password == null) {
            if (notifier != null) {
                notifier.send("Пароль", "Введите пароль", NotifyType.WARNING);
            }
            PasswordInfo passwordInfo = getPassword(title, text, allowSave);
            // Cancelling returns null and leaves any cached password in place.
            if (!passwordInfo.isOk()) {
                return null;
            }

            password = String.valueOf(passwordInfo.getPassword());
            // Every entered password is cached when session data exists: for 360 minutes if the
            // user chose to keep it, otherwise for 1 minute, so a non-forced call within that
            // minute reuses it without prompting.
            if (sessionData != null) {
                if (passwordInfo.isSaveTemporary()) {
                    savePasswordForMinutes(password, 6 * 60, sessionData);
                } else {
                    savePasswordForMinutes(password, 1, sessionData);
                }
            }
        }
        return password;
    }

}
