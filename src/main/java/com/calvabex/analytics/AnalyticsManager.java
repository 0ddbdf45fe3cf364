/*
 * Fans out analytics calls to every registered AnalyticsProvider and keeps a stack of logged pages
 * so a screen can log its last page again when it comes back. Providers are added through
 * addAnalyticsProvider. Each static broadcast method then walks them in the order they were added,
 * catching and printing any Exception per provider so that one failing provider does not stop the
 * rest. The two logPageView overloads push a PageView snapshot when at least one provider has
 * enableArticleResumeTracking set. resumeLastPageView pops back to the newest snapshot for the
 * calling screen's class and sends it again to those providers.
 */
package com.calvabex.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Stack;

public class AnalyticsManager {

    /**
     * Stays null until the first provider is added, and every broadcast method does nothing while
     * it is null; nothing shown sets it back to null.
     */
    private static ArrayList<AnalyticsProvider> analyticsProviders = null;

    /**
     * Snapshot of one logged page, kept for resume. The class name of the context identifies which
     * screen logged it; the context itself is not kept, so a closed screen is not held.
     */
    public static class PageView {
        /**
         * Fully qualified class name. Two instances of the same screen class therefore match the
         * same snapshots.
         */
        private final String activityClassName;
        private final String pageTitle;
        private final String pageUrl;

        /**
         * Throws NullPointerException on a null context, because the class name is read at once.
         */
        private PageView(Context activityContext, String pageTitle, String pageUrl) {
            this.activityClassName = activityContext.getClass().getName();
            this.pageTitle = pageTitle;
            this.pageUrl = pageUrl;
        }
    }

    /**
     * Snapshots are pushed by logPageView and resumeLastPageView, so the newest one is on top. The
     * for-each iterator walks it from the bottom (oldest) to the top.
     */
    private static final Stack<PageView> pageViewStack = new Stack<>();

    /**
     * Duplicates are not checked, so adding the same provider twice makes it receive every call
     * twice. Insertion order is dispatch order.
     */
    public static void addAnalyticsProvider(AnalyticsProvider analyticsProvider) {
        if (AnalyticsManager.analyticsProviders == null) {
            AnalyticsManager.analyticsProviders = new ArrayList<>(1);
        }
        AnalyticsManager.analyticsProviders.add(analyticsProvider);
    }

    /**
     * Only Exception is caught per provider; an Error from a provider still ends the loop. The
     * same try-per-provider pattern is used by every broadcast method in this class.
     */
    public static void initAnalytics(Context activityContext) {
        if (analyticsProviders != null) {
            for(AnalyticsProvider provider : analyticsProviders) {
                try {
                    provider.initAnalytics(activityContext);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void startTracking(Context activityContext) {
        if (analyticsProviders != null) {
            for (AnalyticsProvider provider : analyticsProviders) {
                try {
                    provider.startTracking(activityContext);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void pauseTracking(Context activityContext) {
        if (analyticsProviders != null) {
            for (AnalyticsProvider provider : analyticsProviders) {
                try {
                    provider.pauseTracking(activityContext);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void stopTracking(Context activityContext) {
        if (analyticsProviders != null) {
            for (AnalyticsProvider provider : analyticsProviders) {
                try {
                    provider.stopTracking(activityContext);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void setUserSubscriberStatus(int subscriberStatus) {
        if (analyticsProviders != null) {
            for (AnalyticsProvider provider : analyticsProviders) {
                try {
                    provider.setUserSubscriberStatus(subscriberStatus);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void setSection(String sectionName) {
        if (analyticsProviders != null) {
            for (AnalyticsProvider provider : analyticsProviders) {
                try {
                    provider.setSection(sectionName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void setAuthor(String authorName) {
        if (analyticsProviders != null) {
            for (AnalyticsProvider provider : analyticsProviders) {
                try {
                    provider.setAuthor(authorName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void onUserInteraction() {
        if (analyticsProviders != null) {
            for (AnalyticsProvider provider : analyticsProviders) {
                try {
                    provider.onUserInteraction();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The page goes to every provider, but a single snapshot is pushed, not one per provider. For
     * example, with providers A (flag false) and B (flag true), both get logPageView and one
     * PageView is pushed.
     */
    public static synchronized void logPageView(Context activityContext, String pageTitle, String pageUrl) {
        if (analyticsProviders != null) {
            boolean shouldPush = false;

            for (AnalyticsProvider provider : analyticsProviders) {
                // The flag is read before the try, so it counts even if this provider's
                // logPageView then throws.
                if (!shouldPush && provider.enableArticleResumeTracking) {
                    shouldPush = true;
                }

                try {
                    provider.logPageView(activityContext, pageTitle, pageUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (shouldPush) {
                synchronized (pageViewStack) {
                    pageViewStack.push(new PageView(activityContext, pageTitle, pageUrl));
                }
            }
        }
    }

    /**
     * Tags and date reach the providers but are not kept in the snapshot. A resumed view is
     * therefore sent again through the three-argument overload, without them.
     */
    public static synchronized void logPageView(Context activityContext, String pageTitle, String pageUrl, String pageTags, String pageDate) {
        if (analyticsProviders != null) {
            boolean shouldPush = false;

            for (AnalyticsProvider provider : analyticsProviders) {
                if (!shouldPush && provider.enableArticleResumeTracking) {
                    shouldPush = true;
                }

                try {
                    provider.logPageView(activityContext, pageTitle, pageUrl, pageTags, pageDate);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (shouldPush) {
                synchronized (pageViewStack) {
                    pageViewStack.push(new PageView(activityContext, pageTitle, pageUrl));
                }
            }
        }
    }

    /**
     * Example: the stack holds, bottom to top, [Main "Home", Article "Story", Gallery "Pics"], and
     * an Article context resumes. The for loop finds "Story" and the while loop pops "Pics", which
     * is dropped. It then pops "Story", which matches. Providers with the flag get "Story" again,
     * and it is pushed back, leaving [Home, Story].
     */
    public static synchronized void resumeLastPageView(Context activityContext) {
        synchronized (pageViewStack) {
            if (!pageViewStack.empty()) {
                boolean shouldResume = false;
                boolean resumed = false;
                PageView tmpPageView = null;

                // This loop only checks that some snapshot of this class exists. The while loop
                // below pops from the top, so it stops at the newest match, and every snapshot
                // above that match is discarded.
                for (PageView pv : pageViewStack) {
                    if (pv.activityClassName.equals(activityContext.getClass().getName())) {
                        while (!pageViewStack.empty()) {
                            tmpPageView = pageViewStack.pop();
                            if (tmpPageView.activityClassName.equals(activityContext.getClass().getName())) {
                                shouldResume = true;
                                break;
                            }
                        }

                        // Leaving right after the pops means the iterator is never advanced over
                        // the changed stack.
                        if (shouldResume) {
                            break;
                        }
                    }
                }

                if (shouldResume) {
                    // Unlike logPageView, only providers with enableArticleResumeTracking get the
                    // repeated page view. The provider list is not null here, because snapshots
                    // are only pushed once it exists.
                    for (AnalyticsProvider provider : analyticsProviders) {
                        if (provider.enableArticleResumeTracking) {
                            try {
                                provider.logPageView(activityContext, tmpPageView.pageTitle, tmpPageView.pageUrl);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Set after the catch, so a provider that throws still counts as
                            // resumed and the snapshot is pushed back.
                            resumed = true;
                        }
                    }

                    // If no provider has the flag any more, the popped snapshot is not restored
                    // and is lost from the stack.
                    if (resumed) {
                        synchronized (pageViewStack) {
                            pageViewStack.push(new PageView(activityContext, tmpPageView.pageTitle, tmpPageView.pageUrl));
                        }
                    }
                }
            }
        }
    }

    public static void logEvent(String eventCategory, String eventAction, String eventLabel) {
        if (analyticsProviders != null) {
            for (AnalyticsProvider provider : analyticsProviders) {
                try {
                    provider.logEvent(eventCategory, eventAction, eventLabel);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void logSocialEvent(String mediaOutlet, String userAction) {
        if (analyticsProviders != null) {
            for (AnalyticsProvider provider : analyticsProviders) {
                try {
                    provider.logSocialEvent(mediaOutlet, userAction);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * All six strings go to each provider unchanged and in this order.
     */
    public static void logMediaEvent(String mediaType, String mediaName, String mediaAction, String mediaContext, String mediaSource, String mediaPosition) {
        if (analyticsProviders != null) {
            for (AnalyticsProvider provider : analyticsProviders) {
                try {
                    provider.logMediaEvent(mediaType, mediaName, mediaAction, mediaContext, mediaSource, mediaPosition);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void onAdImpressionEvent(String adType, String adProvider) {
        if (analyticsProviders != null) {
            for (AnalyticsProvider provider : analyticsProviders) {
                try {
                    provider.onAdImpressionEvent(adType, adProvider);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The result count is passed as a String, not a number.
     */
    public static void onSearchEvent(String keywords, String section, String resultCount) {
        if (analyticsProviders != null) {
            for (AnalyticsProvider provider : analyticsProviders) {
                try {
                    provider.onSearchEvent(keywords, section, resultCount);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
