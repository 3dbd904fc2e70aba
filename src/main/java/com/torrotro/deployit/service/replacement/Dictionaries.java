/*
 * Picks the dictionaries that apply to an application and a container and merges them. filterBy
 * returns a new instance that shares the same list and carries the given target. consolidate keeps
 * the matching dictionaries in list order and passes them to ConsolidatedDictionary, where earlier
 * dictionaries win on key conflicts.
 */
package com.torrotro.deployit.service.replacement;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.torrotro.deployit.plugin.api.udm.Application;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Dictionary;

import java.util.List;

public class Dictionaries {

    private List<Dictionary> dictionaries = Lists.newArrayList();
    private Application application;
    private Container container;

    private Dictionaries(List<Dictionary> dictionaries, final Application application, final Container container) {
        this.dictionaries = dictionaries;
        this.application = application;
        this.container = container;
    }

    public static Dictionaries of(List<Dictionary> dictionaries) {
        return new Dictionaries(dictionaries, null, null);
    }

    public Dictionaries filterBy(final Application application) {
        return new Dictionaries(dictionaries, application, container);
    }
    
    public Dictionaries filterBy(final Container container) {
        return new Dictionaries(dictionaries, application, container);
    }
    

    public ConsolidatedDictionary consolidate() {
        return ConsolidatedDictionary.create(
                Lists.newArrayList(Iterables.filter(dictionaries, new Predicate<Dictionary>() {
                    @Override
                    public boolean apply(Dictionary input) {
                        return isApplicableTo(input, application, container);
                    }
                })));
    }

    /**
     * An empty restriction list matches any target; otherwise the target must be in it. With no
     * filterBy calls, app and container are null, so a dictionary restricted to a named
     * application is excluded.
     */
    private boolean isApplicableTo(Dictionary dict, Application app, Container container) {
        boolean appMatches = dict.getRestrictToApplications().isEmpty() || dict.getRestrictToApplications().contains(app);
        boolean containerMatches= dict.getRestrictToContainers().isEmpty() || dict.getRestrictToContainers().contains(container);
        return appMatches && containerMatches;
    }
}
