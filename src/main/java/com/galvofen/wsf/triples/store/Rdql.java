/*
 * Turns a small select/where text into a TripleQuery. Each parenthesised triple becomes one arc
 * effective at the given version, and each selected variable becomes a result. Terms are
 * ?variables, <uri> constants, or ?_n parameters taken from the list by index. Each constant, of
 * either kind, gets a fresh symbol #0, #1, ... and is pinned as an exact URI value, so constants
 * never share a symbol and are never joined to each other.
 */
package com.galvofen.wsf.triples.store;

import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;
import com.ibm.tyto.query.model.QueryArc;
import com.ibm.tyto.query.model.QueryNode;
import com.ibm.tyto.query.model.TripleQuery;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the RDQL the store reads: select ?a, ... where (s p o), ... with ?var and &lt;uri&gt;
 * terms, where ?_0, ?_1, ... are parameters bound to URIs.
 */
final class Rdql {

    /**
     * The lazy group stops the select list at the first whitespace-bounded where; DOTALL lets the
     * query span several lines.
     */
    private static final Pattern QUERY = Pattern.compile("\\s*select\\s+(.*?)\\s+where\\s+(.*)",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern TRIPLE = Pattern.compile("\\(([^)]*)\\)");
    private static final Pattern PARAMETER = Pattern.compile("\\?_(\\d+)");

    private Rdql() {
    }

    /** @return the query, its arcs effective at the version */
    static TripleQuery parse(String rdql, List<CUri> parameters, long version) {
        Matcher query = QUERY.matcher(rdql);
        if (!query.matches()) {
            throw new IllegalArgumentException("Not RDQL: " + rdql);
        }
        TripleQuery result = new TripleQuery();
        Matcher triple = TRIPLE.matcher(query.group(2));
        int constants = 0;
        while (triple.find()) {
            // Terms may be separated by spaces or commas, so (?s, <p> ?o) gives three terms.
            String[] terms = triple.group(1).trim().split("[\\s,]+");
            if (terms.length != 3) {
                throw new IllegalArgumentException("Not a triple: (" + triple.group(1) + ")");
            }
            String[] symbols = new String[3];
            CUri[] exact = new CUri[3];
            for (int i = 0; i < 3; i++) {
                Matcher parameter = PARAMETER.matcher(terms[i]);
                if (parameter.matches()) {
                    // ?_2 takes parameters.get(2); an index beyond the list fails with
                    // IndexOutOfBoundsException.
                    exact[i] = parameters.get(Integer.parseInt(parameter.group(1)));
                } else if (terms[i].startsWith("<") && terms[i].endsWith(">")) {
                    exact[i] = CUri.create(terms[i].substring(1, terms[i].length() - 1));
                } else if (!terms[i].startsWith("?")) {
                    throw new IllegalArgumentException("Not a term: " + terms[i]);
                }
                // The # prefix keeps constant symbols apart from variables, which start with ?.
                symbols[i] = (null == exact[i]) ? terms[i] : "#" + (constants++);
            }
            QueryArc arc = result.arc(symbols[0], symbols[1], symbols[2]);
            QueryNode[] nodes = { arc.getSubject(), arc.getPredicate(), arc.getObject() };
            for (int i = 0; i < 3; i++) {
                if (null != exact[i]) {
                    nodes[i].setExact(TypedLexicalValue.XSD_ANY_URI, exact[i]);
                }
            }
            arc.setEffectiveAt(version);
        }
        // Variables are split the same way as triple terms, so "?a, ?b" gives ?a and ?b.
        for (String variable : query.group(1).split("[\\s,]+")) {
            result.addResult(variable);
        }
        return result;
    }
}
