/*
 * Parses a provisioned dial plan string into an ordered list of dial patterns, each turned into a
 * regular expression with its own number transformations, and applies the plan to a dialed number.
 * The text before the first ';' holds the patterns, separated by '|'. Each later ';' chunk is a
 * kind=param transform. It applies to the pattern picked by the last match=N chunk, or to the
 * first pattern if no match chunk came before it. apply tests every pattern and lets the last
 * match win. It then rewrites the number with that pattern's transforms and reports the pattern's
 * timer flag and account index.
 */
package com.lanvino.common.controller.accounts.helpers;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Optional;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class ProvisioningDialPlan {
    private static final String TAG = "ProvisioningDialPlan";
    /**
     * Filled once by initialize, in plan order. The order matters because apply keeps the last
     * pattern that matches, not the first.
     */
    private List<DialPattern> mDialPatterns = new ArrayList<DialPattern>();

    /**
     * These are the keys recognised before '=' in each transform chunk; initialize skips any other
     * key.
     */
    private static final String TRANS_MATCH     = "match";
    private static final String TRANS_PRESTRIP  = "prestrip";
    private static final String TRANS_POSTSTRIP = "poststrip";
    private static final String TRANS_PREFIX    = "pre";
    private static final String TRANS_POSTFIX   = "post";
    private static final String TRANS_REPLACE   = "replace";

    /**
     * dialPlan must be non-null, since initialize calls isEmpty on it. An empty plan leaves no
     * patterns, so apply returns missing for every number.
     */
    public ProvisioningDialPlan(String dialPlan){
        initialize(dialPlan);
    }

    public Optional<AppliedPlan> apply(String number) {
        DialPattern matchedPattern = null;
        // There is no break, so a later pattern that also matches replaces an earlier one. With
        // patterns "9xxx." and "91xx", the number "9123" matches both and the second is used.
        for (DialPattern pattern : mDialPatterns) {
            if (pattern.matches(number)) {
                matchedPattern = pattern;
            }
        }

        if (matchedPattern != null) {
            String newNum = matchedPattern.applyTransformations(number);
            // accToUseForCall is -1 unless the pattern began with '#' followed by a digit.
            return Optional.strict(new AppliedPlan(newNum, matchedPattern.getUseTimer(), matchedPattern.accToUseForCall));
        } else {
            return Optional.missing();
        }
    }

    /**
     * Example: "0xxx.|9xxx;match=2;prestrip=1;pre=00" builds two patterns, then selects the second
     * one and gives it prestrip 1 and prefix "00". The first pattern keeps no transforms.
     */
    private void initialize(String dialPlan){
        if(dialPlan.isEmpty()){
            return;
        }

        String[] splitedChunks = dialPlan.split(";");

        // Extract the (possibly multiple) dial patterns
        String[] transPatterns = splitedChunks[0].split("\\|");
        for(String transPattern : transPatterns ){
            DialPattern dialPattern = new DialPattern(transPattern);
            mDialPatterns.add(dialPattern);
        }

        if(splitedChunks.length < 2){
            return;
        }

        int currentPatternIndex = 0;

        // Get the transforms for each dial pattern
        for(int i = 1; i < splitedChunks.length; i++) {
            // Only the text between the first and second '=' is kept as the parameter. A chunk
            // with nothing after '=', such as "pre=", splits into one part and is skipped, because
            // split drops trailing empty strings.
            String[] transformPair = splitedChunks[i].split("=");
            if (transformPair.length >= 2) {
                String transformKind = transformPair[0];
                String transformParam = transformPair[1];

                if (transformKind.equals(TRANS_MATCH)) {// special case for the match transform which doesn't apply to a specific dial pattern
                    // match is 1-based, so match=2 selects index 1. A zero, negative or
                    // non-numeric value leaves the current pattern unchanged. A value larger than
                    // the pattern count falls back to the first pattern.
                    int matchVal = parseInt(transformParam, 0);
                    if (matchVal > 0) {
                        currentPatternIndex = matchVal - 1;
                        if (currentPatternIndex >= mDialPatterns.size()) {
                            currentPatternIndex = 0;
                        }
                    }
                } else if (currentPatternIndex >=0) {
                    // currentPatternIndex starts at 0 and is only ever set from matchVal - 1 with
                    // matchVal > 0, or reset to 0. The split above always yields at least one
                    // pattern, so this get stays in range.
                    DialPattern currentPattern = mDialPatterns.get(currentPatternIndex);
                    switch (transformKind) {
                        case TRANS_PRESTRIP:
                            // An unparsable count becomes 0, which applyTransformations treats as
                            // no stripping.
                            currentPattern.setPrestrip(parseInt(transformParam, 0));
                            break;
                        case TRANS_POSTSTRIP:
                            currentPattern.setPoststrip(parseInt(transformParam, 0));
                            break;
                        case TRANS_PREFIX:
                            currentPattern.setPrefix(transformParam);
                            break;
                        case TRANS_POSTFIX:
                            currentPattern.setPostfix(transformParam);
                            break;
                        case TRANS_REPLACE:
                            currentPattern.setReplace(transformParam);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Integer.parseInt also throws NumberFormatException for null or for text outside the int
     * range, so those inputs give defaultValue too.
     */
    private int parseInt(String numberStr, int defaultValue) {
        int number;
        try {
            number = Integer.parseInt(numberStr);
        } catch (NumberFormatException e) {
            number = defaultValue;
        }
        return number;
    }

    // Converts a provisioned dial string rule into a regular expression.
    // Returns an empty string for an empty rule and null for a malformed one.
    private String convertStringRuleToRegex(String stringRule){
        StringBuilder regExRuleStr = new StringBuilder();

        if(stringRule == null || stringRule.isEmpty()){
            return regExRuleStr.toString();
        }

        boolean valid = true;

        // Every non-empty rule is wrapped as "^(" ... ")\z", so the whole number must match.
        // Example: "9<:1>xxx." becomes "^(9)([0-9\#\*\+][0-9\#\*\+][0-9\#\*\+]*)\z", which accepts
        // 9 followed by two or more digits or *, # or +.
        regExRuleStr.append("^(");

        boolean endGroup = true;
        // Characters that match none of the branches below, such as other letters, spaces or a
        // lone '>', add nothing to the regex.
        for(int i=0; i<stringRule.length(); i++) {
            char c = stringRule.charAt(i);
            String s = Character.toString(c);
            if ( c == '[' ){//character set, copied up to and including the closing ']'
                while (true) {
                    // The loop starts on the '[' itself, so that is appended first, and *, # and +
                    // inside the set are escaped. The loop stops on the ']' so the outer i++ moves
                    // past it. Reaching the end with no ']' marks the rule invalid, and the outer
                    // loop then ends because i is past the last index.
                    if( i < stringRule.length() ) {
                        c = stringRule.charAt(i);
                        s = Character.toString(c);
                        String TELEPHONE_ONLY_SYMBOLS = "*#+";
                        if(TELEPHONE_ONLY_SYMBOLS.contains(s)){
                            regExRuleStr.append("\\");
                            regExRuleStr.append(s);
                        }
                        else{
                            regExRuleStr.append(s);
                        }
                        if (s.equals("]")) {
                            break;
                        }
                        i++;
                    }
                    else{
                        valid = false;
                        break;
                    }
                }
            }
            else if ( "0123456789".contains(s) ){
                regExRuleStr.append(s);
            }
            else if ( "*#+".contains(s) ){
                regExRuleStr.append("\\");
                regExRuleStr.append(s);
            }
            else if(s.equals("\\")){ // char class
                // This reads the next character without advancing i. That letter is visited on the
                // next pass and, matching no branch, adds nothing. Both \w and \a become the regex
                // \w. A '\' must not be the last character, since charAt(i+1) would then throw.
                s = Character.toString(stringRule.charAt(i+1));
                if(s.equals("w"))
                    regExRuleStr.append("\\w");
                if( Character.toString(stringRule.charAt(i+1)).equals("a"))
                    regExRuleStr.append("\\w");
            }
            else if(s.equals("x")) {// any dialable digit or symbol
                regExRuleStr.append("[0-9\\#\\*\\+]");
            }
            else if(s.equals(".")){
                regExRuleStr.append("*"); // repeat the previous element 0 or more times
            }
            else if(s.equals("<")){ // closes the leading group
                // endGroup true means the leading "^(" group is still open; '<' closes it, and a
                // ':' must come before another '<'. If no ':' follows, the ")" appended at the end
                // has nothing to close. Pattern.compile then rejects the string in DialPattern.
                if(endGroup) {
                    regExRuleStr.append(")");
                    endGroup = false;
                }
                else{
                    valid = false;
                    break;
                }
            }
            else if(s.equals(":")){// only valid after a '<'
                if(!endGroup){
                    endGroup = true;

                    // the digits following ':' up to '>' are read but not added to the pattern
                    String digits = "";
                    i++;
                    while (true) {
                        if (i >= stringRule.length()) {
                            valid = false;
                            break;
                        }
                        s = Character.toString(stringRule.charAt(i));
                        if(s.equals(">")){
                            break;
                        }
                        else if("0123456789".contains(s) ) {
                            digits += s;
                        }
                        else if("*#+".contains(s) ) {
                            digits += "\\" + s;
                        }
                        else{
                            valid = false;
                            break;
                        }
                        i++;
                    }
                    if(valid) {
                        // This opens a new group, which the final ")\z" closes. On failure the
                        // outer loop stops instead and null is returned.
                        regExRuleStr.append("(");
                    }
                    else{
                        break;
                    }
                }
                else{
                    valid = false;
                    break;
                }
            }
        }

        regExRuleStr.append(")\\z");

        return valid ? regExRuleStr.toString() : null;
    }


    // This class handles a single dial pattern and related transformations
    class DialPattern {
        private Boolean mUseTimer = false;
        private int accToUseForCall = -1;
        private int mPrestrip = 0;
        private int mPoststrip = 0;
        private String mPrefix = "";
        private String mPostfix = "";
        private String mReplace = "";
        /**
         * mRegExPatternStr is null for a malformed rule and "" for an empty one. mRegExPatten
         * stays null when that string is null or fails to compile.
         */
        String mRegExPatternStr;
        Pattern mRegExPatten;

        /**
         * The '#' and its digit are not removed, so they also become part of the regex and the
         * dialed number must start with them. For example, "#2xxx" sets account index 2 and
         * matches "#2" followed by three dialable characters.
         */
        DialPattern(String transPattern){
            // A leading '#' takes the single character after it as the account index, which stays
            // -1 if that is not a digit. A lone "#" has no second character and also leaves it -1.
            if(transPattern.startsWith("#") && transPattern.length() > 1){
                accToUseForCall = parseInt(String.valueOf(transPattern.charAt(1)), -1);
            }

            // Check if the 'T' timer suffix is present
            if (transPattern.endsWith("T")) {
                mUseTimer = true;
                // 'T' is checked after the '#' prefix and removed before conversion, so it never
                // reaches the regex.
                transPattern = transPattern.substring(0, transPattern.length() - 1);
            }

            // Convert the dial pattern to a regex
            mRegExPatternStr = convertStringRuleToRegex(transPattern);

            // Compile the regex pattern
            try {
                if (mRegExPatternStr != null) {
                    mRegExPatten = Pattern.compile(mRegExPatternStr);
                }
            } catch(PatternSyntaxException patternEx ){
                // The failure is only logged, so the pattern stays in the plan but never matches.
                Log.e(TAG, "PatternSyntaxException : " + patternEx);
            }
        }

        /**
         * Empty input is rejected before the regex is used. Catching Throwable also covers a
         * pattern with no compiled regex, so such a pattern never matches.
         */
        private Boolean matches(String str) {
            if(str.isEmpty())
                return false;

            try {
                return mRegExPatten.matcher(str).matches();
            } catch(Throwable th) {
                return false;
            }
        }

        /**
         * The steps run in a fixed order: prestrip, poststrip, prefix, postfix, then replace.
         * Example with prestrip 1, poststrip 2, prefix "+44" and postfix "#": "0123456" becomes
         * "123456", then "1234", then "+441234", then "+441234#". A non-empty replace discards all
         * of that.
         */
        String applyTransformations(String origNumber) {
            String newNumber = origNumber;

            // Apply prestrip
            if (mPrestrip > 0 && origNumber.length() >= mPrestrip) {
                newNumber = newNumber.substring(mPrestrip);
            }

            // Apply poststrip
            if (mPoststrip > 0 && newNumber.length() >= mPoststrip) {
                newNumber = newNumber.substring(0, newNumber.length() - mPoststrip);
            }

            // Apply prefix
            if (!mPrefix.isEmpty()) {
                newNumber = mPrefix + newNumber;
            }

            // Apply postfix
            if (!mPostfix.isEmpty()) {
                newNumber = newNumber + mPostfix;
            }

            // Apply replace (overrides enything previously)
            if (!mReplace.isEmpty()) {
                newNumber = mReplace;
            }

            return newNumber;
        }

        private void setPrestrip(int prestrip) {
            mPrestrip = prestrip;
        }

        private void setPoststrip(int poststrip) {
            mPoststrip = poststrip;
        }

        public void setPrefix(String prefix) {
            mPrefix = prefix;
        }

        private void setPostfix(String postfix) {
            mPostfix = postfix;
        }

        public void setReplace(String replace) {
            mReplace = replace;
        }

        private Boolean getUseTimer() {
            return mUseTimer;
        }
    }

    /**
     * Only apply builds this, as the constructor is private. indexOfAccForCall is -1 when the
     * matched pattern had no '#' plus digit prefix.
     */
    public static class AppliedPlan {
        public String number;
        public boolean useTimer;
        public int indexOfAccForCall;

        private AppliedPlan(String number, boolean useTimer, int indexOfAccForCall) {
            this.number = number;
            this.useTimer = useTimer;
            this.indexOfAccForCall = indexOfAccForCall;
        }
    }
}
