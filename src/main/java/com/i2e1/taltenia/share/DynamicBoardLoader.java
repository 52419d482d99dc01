/*
 * Builds the share dashboard's boards from card JSON cached by CardTypeHelper, which
 * ResponseParser turns into a list of groups whose first group is the board. The onboarding board
 * falls back to a bundled raw resource when the cache holds no matching board. The greetings board
 * has no fallback and yields null.
 */
package com.i2e1.taltenia.share;

import com.i2e1.taltenia.R;
import com.taltenia.application.AppController;
import com.i2e1.taltenia.cards.model.ActionType;
import com.i2e1.taltenia.cards.model.BoardCard;

import account.BaseResponse;
import account.ListParser;
import account.ResponseParser;

/**
 * Helper class to load dynamic cards of SHARE dashboard.
 */
public class DynamicBoardLoader {


    /**
     * @return the share onboarding board, from the cached card data or else from the bundled raw resource.
     */
    public static BoardCard getOnboardingBoard() {
        ActionType type = ActionType.SHARE_ONBOARDING;
        String json = CardTypeHelper.loadCardType(type.getValue());
        BaseResponse response = ResponseParser.parse("GetDynamicBoardParam", json);
        BoardCard gb = null;
        boolean needRefresh = true;
        ListParser card;
        // A cached board is kept only when the parse has status 0, is a ListParser and its first
        // group has the onboarding type; any other case leaves needRefresh true.
        if (response.status == 0 && response instanceof ListParser) {
            card = (ListParser) response;
            if (card.groups.size() > 0) {
                BoardCard first = (BoardCard) card.groups.get(0);
                if (first != null && first.type == type) {
                    needRefresh = false;
                }
            }
        } else {
            card = null;
        }
        if (needRefresh) {
            json = AppUtils.readRawResourceText(AppController.getInstance(), R.raw.share_onboarding_board);
            // The raw resource is cast without a status check, so its parse must yield a
            // ListParser.
            card = (ListParser) ResponseParser.parse("GetDynamicBoardParam", json);
        }
        return card != null && card.groups.size() > 0 ? (BoardCard) card.groups.get(0) : gb;
    }

    /**
     * @return the cached share greetings board, or null.
     */
    public static BoardCard getGreetingsBoard() {
        ActionType type = ActionType.SHARE_GREETINGS_LIST;
        String json = CardTypeHelper.loadCardType(type.getValue());
        BaseResponse response = ResponseParser.parse("GetDynamicBoardParam", json);
        BoardCard none = null;
        ListParser card;
        if (response.status == 0 && response instanceof ListParser) {
            card = (ListParser) response;
        } else {
            card = null;
        }
        BoardCard gb;
        if (card != null && card.groups.size() > 0) {
            gb = (BoardCard) card.groups.get(0);
        } else {
            gb = null;
        }
        // The type check also returns null when the cached first group is of another type.
        return gb != null && gb.type == type ? gb : none;
    }
}
