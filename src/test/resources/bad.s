        .text
        .globl broken
broken: jr $ra
        frob $t0
