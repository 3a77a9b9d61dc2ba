/*
 * Checks how Tr picks its language and fills in text. langFor clears Tr's cached language and the
 * shared singletons, sets the JVM default locale and reruns Tr.init, so one test can try several
 * system locales in turn. The default locale is put back after each test because langFor changes
 * it for the whole JVM.
 */
package cc.cyvinor;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.lang.reflect.Field;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Tr: the language from settings or the system, and the fallback to the source text. */
@RunWith(RobolectricTestRunner.class)
public class TrTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Locale was = Locale.getDefault();

    @After public void restore() { Locale.setDefault(was); }

    private String langFor(Locale system) throws Exception {
        TestHost.resetSingletons();
        // The static lang field is nulled by reflection so that init works the language out again
        // for this locale instead of keeping the previous one.
        Field cached = Tr.class.getDeclaredField("lang");
        cached.setAccessible(true);
        cached.set(null, null);
        Locale.setDefault(system);
        Tr.init(app);
        return Tr.lang();
    }

    @Test public void languageComesFromTheSettingOrTheSystem() throws Exception {
        // With an unknown stored name the system locale decides: zh-Hant-SG goes by its script,
        // the legacy code in becomes id, and Germany falls to en. A known stored fr then wins over
        // the system, and set leaves it unchanged for an unknown name.
        app.getSharedPreferences("ui", 0).edit().putString("lang", "klingon").commit();
        assertEquals("zh-Hant", langFor(Locale.TAIWAN));
        assertEquals("zh-Hant", langFor(Locale.forLanguageTag("zh-Hant-SG")));
        assertEquals("zh", langFor(Locale.SIMPLIFIED_CHINESE));
        assertEquals("id", langFor(Locale.forLanguageTag("in-ID")));
        assertEquals("en", langFor(Locale.GERMANY));
        app.getSharedPreferences("ui", 0).edit().putString("lang", "fr").commit();
        assertEquals("fr", langFor(Locale.GERMANY));
        Tr.set("klingon");
        assertEquals("fr", Tr.lang());
    }

    @Test public void aMissingTranslationFallsBackToTheSourceText() throws Exception {
        app.getSharedPreferences("ui", 0).edit().putString("lang", "ja").commit();
        langFor(Locale.JAPAN);
        // Japanese has no entry for this text, so the source text comes back with 5 put in place
        // of {0}.
        assertEquals("网关已退出，5 秒后重启", Tr.f("网关已退出，{0} 秒后重启", 5));
    }
}
