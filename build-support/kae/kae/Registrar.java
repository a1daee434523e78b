/*
 * Registers Android extensions compiler support with a project, taking its choices from the
 * compiler configuration. The feature set decides whether the parcelize and view extensions are
 * registered, and the experimental flag is passed on to the view registration. No error is
 * reported on the way.
 */
package kae;

import com.intellij.mock.MockProject;
import java.util.EnumSet;
import java.util.Set;
import org.jetbrains.kotlin.android.synthetic.AndroidComponentRegistrar;
import org.jetbrains.kotlin.android.synthetic.AndroidConfigurationKeys;
import org.jetbrains.kotlin.android.synthetic.AndroidExtensionsFeature;
import org.jetbrains.kotlin.compiler.plugin.ComponentRegistrar;
import org.jetbrains.kotlin.config.CompilerConfiguration;

/** AndroidComponentRegistrar without its "no longer supported" error report. */
@SuppressWarnings("deprecation")
public class Registrar implements ComponentRegistrar {
    @Override
    public void registerProjectComponents(MockProject project, CompilerConfiguration c) {
        Set<AndroidExtensionsFeature> f = c.get(AndroidConfigurationKeys.INSTANCE.getFEATURES());
        // A missing feature set enables every feature, so both registrations below run.
        if (f == null) f = EnumSet.allOf(AndroidExtensionsFeature.class);
        // Only the exact string "true" turns experimental mode on; null or any other value leaves
        // it off.
        boolean experimental = "true".equals(c.get(AndroidConfigurationKeys.INSTANCE.getEXPERIMENTAL()));
        if (f.contains(AndroidExtensionsFeature.PARCELIZE))
            AndroidComponentRegistrar.Companion.registerParcelExtensions(project);
        if (f.contains(AndroidExtensionsFeature.VIEWS))
            AndroidComponentRegistrar.Companion.registerViewExtensions(c, experimental, project);
    }

    public boolean getSupportsK2() {
        return false;
    }
}
