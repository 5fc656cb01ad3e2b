package kr.co.sysavan.ssboard;

/**
 * Options a board view is set up with; no option is defined yet.
 */
public class BoardOptions {
}
