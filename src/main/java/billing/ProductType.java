package billing;

/**
 * The products that can be bought.
 */
public enum ProductType {
    PRO,
    PRO_PLUS
}
