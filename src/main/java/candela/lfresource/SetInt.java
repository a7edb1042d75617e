package candela.lfresource;

/**
 * Used to set a port or card 'set' command.
 */
class SetInt extends BugCatcher {

    /**
     * Plain field holder with no encoding of its own.
     */
    public short type;       /* Type of setting this command represents */
    public short selector;
    public int val;
}
