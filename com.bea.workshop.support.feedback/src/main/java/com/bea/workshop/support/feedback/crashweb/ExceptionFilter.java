/*
 * Decides whether a Throwable should be reported by scanning its stack frames against three regex
 * lists, and also picks which installed bundles and which primary feature go with a report. The
 * include, report-plugin and primary-feature settings come from extension contributions, while the
 * exclude and ignore lists are built-in. createFromExtension is the only way to get an instance,
 * and it compiles every pattern once. After that, shouldReport, getBundlesToReport and
 * getPrimaryFeature only read the stored lists and id, so one filter can be reused for many
 * throwables.
 */
package com.bea.workshop.support.feedback.crashweb;

import com.bea.workshop.common.util.StringUtil;
import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.support.feedback.FeedbackPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.core.runtime.IBundleGroup;
import org.eclipse.core.runtime.IBundleGroupProvider;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/***
 *
 * This class determines if a Throwable is to be reported back to Workshop development.
 *
 * There are 3 criteria required for a Throwable to be reported:
 *    1. The Throwable (exception or error) must match a "include" filter
 *    2. The Throwable must *not* match any "exclude" filter
 *    3. The stack trace element matching the "include" filter must *not* match a "ignore" filter
 *
 * The 3 criteria operate in the following way:
 *     includes - the object to be checked must match one of the "include" patterns.  If this list is empty, then the
 *                object will never be included
 *    excludes - the object who's toString() result is to be checked.  If any Stack Trace Element matches an 'exclude' pattern,
 *               then the it will not be reported, and no other matches will be performed
 *    ignores - the object to be checked.  If the ClassName of any StackTraceElement matches an ignore pattern, then it will
 *              not be included and no other checks are made except for a matching 'exclude' rule.
 *
 */
public class ExceptionFilter {

   /***
    *    The ID of the extension point to be used.
    */
   private static final String FILTER_EXTENSION_POINT_ID = "com.bea.workshop.support.feedback.CrashwebFilter";
   /**
    * Element and attribute names read from each contribution in createFromExtension; a
    * contribution with any other element name is skipped without a log entry.
    */
   private static final String PATTERN_ATTR = "pattern";
   private static final String INCLUDE_ELT = "include";
   private static final String REPORT_PLUGINS_ELT = "reportPlugins";
   private static final String PRIMARY_FEATURE_ELT = "primaryFeature";
   private static final String ID_ATTR = "id";
   private static final String PRIORITY_ATTR = "priority";

   /***
    *   These patterns, if matched by *any* stack trace element, will cause crashweb reporting to be turned off.
    */
   private static final String[] EXCLUDE_PATTERNS = {
      "com\\.bea\\.workshop\\.support\\.feedback\\..*",
      "org\\.eclipse\\.core\\.internal\\.runtime\\.InternalPlatform\\.log\\(.*",
      "org\\.eclipse\\.core\\.runtime\\.SafeRunner\\.run\\(.*",
      "com\\.macrovision\\.flexlm\\.licsource\\.LicenseServer\\.connect\\(.*"
   };

   /***
    *   These patterns, if matched by a stack trace elements class, will cause that entry to not be considered when
    *   determining if the stack trace should be sent to crashweb.  These exceptions should not be sent to crashweb even
    *   if they match a crashweb include rule.
    */
   private static final String[] IGNORE_PATTERNS = {
      "com\\.m7\\.installer\\.util\\.NitroxMain\\$.",
      "com\\.bea\\.wstudio\\.javabuilderx\\.JavaBuilderX",
      "com\\.bea\\.workshop\\.common\\.usagetrack\\.startup\\..*",
      "com\\.bea\\.wlp\\.eclipse\\.common\\.util\\.AvoidUpdateWorkspaceModifyOperation"
   };

   /**
    * Compiled only from "include" contributions; when none were contributed or all failed to
    * compile, the list is empty and shouldReport always returns false.
    */
   private List<Pattern> _includes;
   /**
    * Built from EXCLUDE_PATTERNS and tested against the whole StackTraceElement.toString() text,
    * not just the class name.
    */
   private List<Pattern> _excludes;
   private List<Pattern> _ignores;
   /**
    * Tested against bundle symbolic names by getBundlesToReport.
    */
   private List<Pattern> _pluginPatterns;
   /**
    * Id of the highest-priority primaryFeature contribution, or null when no contribution had both
    * a non-empty id and an integer priority.
    */
   private String _primaryFeatureId;

   /***
    * Creates a new ExceptionFilter
    */
   private ExceptionFilter(List<Pattern> includes, List<Pattern> excludes, List<Pattern> ignores, List<Pattern> pluginPatterns, String primaryFeatureId) {
      // All four lists must be non-null; the matching loops iterate them without null checks. A
      // null primaryFeatureId is allowed.
      assert includes != null;
      assert excludes != null;
      assert ignores != null;
      assert pluginPatterns != null;

      _includes = includes;
      _excludes = excludes;
      _ignores = ignores;
      _pluginPatterns = pluginPatterns;
      _primaryFeatureId = primaryFeatureId;
   }

   /***
    * Determines if the passed in throwable should be reported
    */
   public boolean shouldReport(Throwable throwable) {
      assert throwable != null;

      // One pass over the frames from top to bottom. An exclude match anywhere returns false at
      // once, even after an include match on an earlier frame. For example, frames [x.Foo (include
      // match), org.eclipse.core.runtime.SafeRunner.run(...)] give false. An empty stack trace
      // gives false.
      boolean shouldReport = false;
      StackTraceElement[] stackTraceElements = throwable.getStackTrace();
      for (StackTraceElement elt : stackTraceElements) {
         if (matchesExclusionFilter(elt)) {
            return false;
         }
         // Ignored frames cannot supply the include match, but the exclude test above has already
         // run for them.
         if (matchesIgnoreFilter(elt)) {
            continue;
         }
         // Once one frame has matched an include pattern, the include regexes are no longer
         // evaluated; the loop continues only to look for exclusions.
         if (!shouldReport && matchesInclusionFilter(elt)) {
            shouldReport = true;
         }
      }

      return shouldReport;
   }

   /***
    *
    * @return the primary feature to report to if one was determined, or <code>null</code> if none was determined
    */
   public IBundleGroup getPrimaryFeature() {
      // Null or empty id skips the platform lookup altogether.
      if (StringUtil.isEmpty(_primaryFeatureId)) {
         return null;
      }
      // Walks every provider's bundle groups in order and returns the first whose identifier
      // equals the stored id, so if several providers offer the same id, the earlier provider
      // wins.
      IBundleGroupProvider[] providers = Platform.getBundleGroupProviders();
      if (providers != null) {
         for (int i=0; i < providers.length; i++) {
            IBundleGroup[] bundleGroups = providers[i].getBundleGroups();
            for (int j=0; j < bundleGroups.length; j++) {
               String name = bundleGroups[j].getIdentifier();
               if (_primaryFeatureId.equals(name)) {
                  return bundleGroups[j];
               }
            }
         }
      }
      return null;
   }

   /**
    * Returns a new list of the installed bundles whose symbolic name fully matches any
    * reportPlugins pattern, in the order FeedbackPlugin returns them; it is empty when no patterns
    * were contributed.
    */
   public List<Bundle> getBundlesToReport() {
      List<Bundle> results = new ArrayList<Bundle>();
      Bundle[] bundles = FeedbackPlugin.getDefault().getInstalledBundles();
      for (Bundle b : bundles) {
         if (matchesPluginFilter(b)) {
            results.add(b);
         }
      }
      return results;
   }

   /**
    * Determines if the passed in element matches the inclusion filter
    */
   private boolean matchesInclusionFilter(StackTraceElement elt) {
      // Only the class name is tested, and matches() needs the entire name to match, so an include
      // pattern such as "com\\.x\\..*" is needed rather than a bare package prefix.
      return matchesFilter(elt.getClassName(), _includes);
   }

   /***
    * Determines if the passed in element matches the exclusion filter
    */
   private boolean matchesExclusionFilter(StackTraceElement elt) {
      // toString() yields text such as
      // "org.eclipse.core.runtime.SafeRunner.run(SafeRunner.java:37)", which is why the exclude
      // patterns end in "\\(.*" to allow the method's argument text after the name.
      return matchesFilter(elt.toString(), _excludes);
   }


   /**
    * Determines if the given stack trace element matches the ignores filter
    *
    * @param elt the stack trace element to check
    * @return true if the class name of the element matches the ignores filter
    */
   private boolean matchesIgnoreFilter(StackTraceElement elt) {
      return matchesFilter(elt.getClassName(), _ignores);
   }

   /**
    * Returns true on the first pattern whose matches() succeeds against the whole input. A null
    * input or an empty pattern list gives false.
    */
   private boolean matchesFilter(String input, List<Pattern> filter) {
      if (input == null) {
         return false;
      }
      for (Pattern pattern : filter) {
         Matcher m = pattern.matcher(input);
         if (m.matches()) {
            return true;
         }
      }
      return false;
   }

   /**
    * Same whole-string test as matchesFilter, applied to the bundle's symbolic name.
    */
   private boolean matchesPluginFilter(Bundle bundle) {
      assert bundle != null;
      for (Pattern pattern : _pluginPatterns) {
         Matcher m = pattern.matcher(bundle.getSymbolicName());
         if (m.matches()) {
            return true;
         }
      }
      return false;
   }

   /***
    * Creates a new ExceptionFilter instance based on extension points.
    */
   public static ExceptionFilter createFromExtension() {
      // Any exception while reading the registry is logged and leaves the lists with whatever was
      // added before the failure. The built-in lists are added after the try block, so exclusions
      // and ignores are always present.
      List<Pattern> includes = new ArrayList<Pattern>();
      List<Pattern> excludes = new ArrayList<Pattern>();
      List<Pattern> ignores  = new ArrayList<Pattern>();
      List<Pattern> plugins = new ArrayList<Pattern>();
      String primaryFeatureId = null;
      // Starting at -1 lets a priority of 0 win. A negative priority such as -5 never beats it, so
      // such a feature is never chosen.
      int highestFeaturePriority = -1;
      try {
         IExtensionRegistry extensionReg = Platform.getExtensionRegistry();
         IConfigurationElement[] contributions = extensionReg.getConfigurationElementsFor(FILTER_EXTENSION_POINT_ID);
         for (IConfigurationElement elt : contributions) {
            if (elt.getName().equals(INCLUDE_ELT)) {
               String s = elt.getAttribute(PATTERN_ATTR);
               addPattern(s, includes);
            } else if (elt.getName().equals(REPORT_PLUGINS_ELT)) {
               String s = elt.getAttribute(PATTERN_ATTR);
               addPattern(s, plugins);
            } else if (elt.getName().equals(PRIMARY_FEATURE_ELT)) {
               String id = elt.getAttribute(ID_ATTR);
               String priorityString = elt.getAttribute(PRIORITY_ATTR);
               // A primaryFeature contribution needs both attributes; if either is missing or
               // empty, it is skipped without logging.
               if (!StringUtil.isEmpty(id) && !StringUtil.isEmpty(priorityString)) {
                  try {
                     int priority = Integer.parseInt(priorityString);
                     // Strictly greater, so on equal priorities the contribution seen first keeps
                     // the slot. For example, priorities 3, 7, 7 choose the first feature with
                     // priority 7.
                     if (priority > highestFeaturePriority) {
                        primaryFeatureId = id;
                        highestFeaturePriority = priority;
                     }
                  } catch (NumberFormatException nfe) {
                     // A non-integer priority drops only this contribution; the loop carries on
                     // with the rest.
                     LoggingService.logError(FeedbackPlugin.getDefault(),
                                             "Ignoring primary feature id (" + id +
                                             ") with invalid priority: " + priorityString);
                  }
               }
            }
         }
      } catch (Exception e) {
         LoggingService.logException(FeedbackPlugin.getDefault(), e, "Error occured while initializing crashweb exception filter");
      }

      // Built-in patterns go through the same addPattern path, so a malformed one would be logged
      // and skipped rather than fail construction.
      for (String s : EXCLUDE_PATTERNS) {
         addPattern(s, excludes);
      }

      for (String s : IGNORE_PATTERNS) {
         addPattern(s, ignores);
      }

      return new ExceptionFilter(includes, excludes, ignores, plugins, primaryFeatureId);
   }

   /***
    * Adds a pattern entry to the passed in list
    * @param s - the pattern to add
    * @param list - the list to add the pattern to.
    */
   private static void addPattern(String s, List<Pattern> list) {
      // Null or empty strings add nothing, so a contribution without a pattern attribute is
      // skipped without logging.
      if (s == null || s.length() == 0) {
         return;
      }
      try {
         // A pattern that fails to compile is logged and left out, and the other patterns in the
         // list are kept.
         Pattern p = Pattern.compile(s);
         list.add(p);
      } catch (PatternSyntaxException e) {
         LoggingService.logError(FeedbackPlugin.getDefault(), "Ignoring invalid crashweb filter pattern: " + s);
      }
   }

   /***
    *
    * @return the primary feature ID or null if none was determined
    */
   public String getPrimaryFeatureId() {
      // Same value getPrimaryFeature looks up; it may be null.
      return _primaryFeatureId;
   }

}
