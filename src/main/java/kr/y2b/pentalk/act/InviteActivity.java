/*
 * Declares an empty class with no fields, methods or superclass.
 */
package kr.y2b.pentalk.act;

public class InviteActivity{
}
