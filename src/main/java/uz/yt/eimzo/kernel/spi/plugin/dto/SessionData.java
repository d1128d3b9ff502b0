package uz.yt.eimzo.kernel.spi.plugin.dto;

import java.util.HashMap;

/**
 * Data kept by the session manager under one id: "$TYPE" and the plugin's own "$$..." entries.
 */
public class SessionData extends HashMap<String, Object> {
}
