package cn.com.dalrevex.fido.bean.uafclient.policy;

import java.util.List;

/**
 * Which authenticators a server accepts (sets of criteria, all of a set must match) and which it refuses.
 */
public class Policy {
    /**
     * accepted is a list of sets and disallowed a flat list. Both start null.
     */
    private List<List<MatchCriteria>> accepted;
    private List<MatchCriteria> disallowed;

    public List<List<MatchCriteria>> getAccepted() { return accepted; }
    public void setAccepted(List<List<MatchCriteria>> accepted) { this.accepted = accepted; }
    public List<MatchCriteria> getDisallowed() { return disallowed; }
    public void setDisallowed(List<MatchCriteria> disallowed) { this.disallowed = disallowed; }
}
