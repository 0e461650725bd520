package com.obbevia.example;

import com.obbevia.analysis.surge.Status;
import com.obbevia.analysis.surge.SurgeKt;
import com.obbevia.analysis.utils.Utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.jar.JarInputStream;

/**
 * Prints, a line each, which arguments of the methods in the jar named on the command line
 * reach the arguments of the methods they call, or their own return value.
 */
public class PrintAffects {
    public static void main(String[] args) throws IOException {
        Set<Status> statuses = new LinkedHashSet<>();
        Utils.readEntries(new JarInputStream(new FileInputStream(args[0])), classReader -> {
            statuses.addAll(SurgeKt.analyze(classReader));
            return Optional.empty();
        });
        SurgeKt.tryResolve(statuses).forEach(System.out::println);
    }
}
